/*
 * Maps a list index to a content type by applying the given function to the device at that index.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.data.Device

class DashboardDeviceContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Device>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
