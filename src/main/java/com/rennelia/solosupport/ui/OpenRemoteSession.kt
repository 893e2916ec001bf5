/*
 * Holds an open remote session's id plus optional device and join details.
 */
package com.rennelia.solosupport.ui

data class OpenRemoteSession(
    val id: String,
    val deviceId: String? = null,
    val joinMode: String? = null,
    val generation: Int = 0,
)
