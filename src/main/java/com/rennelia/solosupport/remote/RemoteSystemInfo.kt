package com.rennelia.solosupport.remote

/**
 * The host's system.info message; missing strings arrive as "" and a missing count as 0.
 */
data class RemoteSystemInfo(
    val hostname: String,
    val osFamily: String,
    val osVersion: String,
    val userName: String,
    val cpuBrand: String,
    val monitorCount: Int,
)
