/*
 * Models a serializable session reply whose string fields default to empty and whose session
 * defaults to null, with getters that prefer the nested session's values.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

@Serializable
data class UnattendedSessionResponse(
    val id: String = "",
    val deviceId: String = "",
    val state: String = "",
    val status: String = "",
    val joinMode: String = "",
    val session: Session? = null,
) {
    /**
     * Uses the top-level id when the nested session is null or its id is blank.
     */
    val sessionId: String
        get() = session?.id?.ifBlank { id } ?: id

    val resolvedDeviceId: String
        get() = session?.deviceId?.ifBlank { deviceId } ?: deviceId
}
