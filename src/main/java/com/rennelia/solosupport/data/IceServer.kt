package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * A STUN or TURN server; the credentials are present only for TURN.
 */
@Serializable
data class IceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)

@Serializable
data class IceServersResponse(
    val iceServers: List<IceServer> = emptyList(),
)
