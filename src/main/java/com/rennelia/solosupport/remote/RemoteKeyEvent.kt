/*
 * One key press or release, identified by its key code.
 */
package com.rennelia.solosupport.remote

data class RemoteKeyEvent(
    val keyCode: Int,
    val pressed: Boolean,
)
