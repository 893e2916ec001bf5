/*
 * Serializable result carrying a success flag and a delivery string.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so missing JSON keys decode as false and "".
 */
@Serializable
data class IdentityUpgradeResponse(
    val ok: Boolean = false,
    val delivery: String = ""
)
