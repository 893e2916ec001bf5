package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * System information reported for a device. Every field is optional and
 * defaults to null when it is absent from the serialized form.
 */
@Serializable
data class DeviceSystemInfo(
    val hostname: String? = null,
    val osFamily: String? = null,
    val osVersion: String? = null,
    val kernelVersion: String? = null,
    val userName: String? = null,
    val cpuBrand: String? = null,
    val cpuCores: Int? = null,
    val ramMb: Int? = null,
    val ramUsedMb: Int? = null,
    val uptimeSec: Long? = null,
    val arch: String? = null,
    val monitorCount: Int? = null,
    val remoteControlEnabled: Boolean? = null,
)
