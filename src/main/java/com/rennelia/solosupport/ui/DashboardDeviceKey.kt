/*
 * Maps a list index to a key by applying the key function to the device at that index.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.data.Device

class DashboardDeviceKey(
  private val key: (Device) -> Any,
  private val items: List<Device>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = this.key(this.items[index])
}
