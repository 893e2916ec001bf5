/*
 * Serializable value carrying one required slug string; decoding fails when it is absent.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationAccepted(
    val slug: String,
)
