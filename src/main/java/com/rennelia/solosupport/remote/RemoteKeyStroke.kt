/*
 * A key code to tap, which may be wrapped in a Shift press.
 */
package com.rennelia.solosupport.remote

data class RemoteKeyStroke(
    val keyCode: Int,
    val shift: Boolean = false,
)
