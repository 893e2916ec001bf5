package com.rennelia.solosupport.ui

/**
 * mode must equal Device.mode values, since inventoryDevices filters on it. emptyTitle is what the
 * list shows when the tab has no device at all, so each tab can say where its devices come from.
 */
enum class DeviceInventoryTab(val mode: String, val label: String, val emptyTitle: String) {
    Managed("host-agent", "Managed", "No managed devices yet. Enrolled computers appear here."),
    QuickSupport("quick-support", "Quick Support", "No Quick Support computers yet."),
}
