/*
 * Serializable support link reply; every field has a default, so absent keys still decode.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

@Serializable
data class QuickSupportLinkResponse(
    val session: Session = Session(),
    val sessionCode: String = "",
    val supportUrl: String = "",
    val windowsDownloadUrl: String = "",
)
