/*
 * Lists the session sheet's tabs with their uppercase display labels.
 */
package com.rennelia.solosupport.ui

enum class SessionSheetTab(val label: String) {
    Tools("TOOLS"),
    Session("SESSION"),
    People("PEOPLE"),
}
