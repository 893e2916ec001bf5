/*
 * Four technician navigation tabs, each pairing a route with its shown label.
 */
package com.rennelia.solosupport.ui

enum class TechnicianDestination(val route: String, val label: String) {
    Dashboard("dashboard", "Command"),
    Devices("devices", "Devices"),
    Sessions("sessions", "Sessions"),
    Settings("settings", "Settings")
}
