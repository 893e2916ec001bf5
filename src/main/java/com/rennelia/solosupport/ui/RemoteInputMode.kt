/*
 * Names the two remote input modes, Mouse and Touch.
 */
package com.rennelia.solosupport.ui

enum class RemoteInputMode {
    Mouse,
    Touch,
}
