/*
 * Serializable metric record; defaults let decoding succeed when fields are missing.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

@Serializable
data class QueueMetric(
    val label: String = "",
    val value: Int = 0,
    val trend: String = "",
)
