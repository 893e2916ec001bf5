package com.rennelia.solosupport.ui

/**
 * mode must equal Device.mode values, since inventoryDevices filters on it.
 */
enum class DeviceInventoryTab(val mode: String, val label: String) {
    Managed("host-agent", "Managed"),
    QuickSupport("quick-support", "Quick Support"),
}
