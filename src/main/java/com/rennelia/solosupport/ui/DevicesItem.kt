/*
 * Renders the device at a given index as a DeviceCard, handing every card the same
 * onStartUnattended callback.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rennelia.solosupport.data.Device

class DevicesItem(
  private val items: List<Device>,
  private val onStartUnattended: (Device) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    DeviceCard(
      device = this.items[index],
      onStartUnattended = this.onStartUnattended,
    )
  }
}
