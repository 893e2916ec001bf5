package com.rennelia.solosupport.remote

/**
 * Turns WebRTC stats samples into the stream-health telemetry the input channel carries. Each
 * sample is compared with the previous one, so the telemetry reports what changed in between.
 */
class StreamHealth {
    private var lastFramesDecoded = -1L
    private var lastBytesReceived = -1L
    private var lastTimestampMs = 0.0

    /**
     * Returns null when the sample has no inbound video or nothing arrived since the last one.
     * [nowMs] is when the sample was taken, for the rates.
     */
    fun sample(stats: List<Map<String, Any>>, nowMs: Long = System.currentTimeMillis()): Map<String, Any>? {
        val inbound = stats.filter { it["type"] == "inbound-rtp" && (it["kind"] ?: it["mediaType"]) == "video" }
        if (inbound.isEmpty()) return null
        // With several displays only one track carries video at a time, so the totals describe it.
        val framesDecoded = inbound.sumOf { it.long("framesDecoded") }
        val bytesReceived = inbound.sumOf { it.long("bytesReceived") }
        val timestampMs = nowMs.toDouble()
        if (framesDecoded == lastFramesDecoded && bytesReceived == lastBytesReceived) return null
        val firstSample = lastFramesDecoded < 0
        val elapsedSeconds = ((timestampMs - lastTimestampMs) / 1000.0).takeIf { !firstSample && it > 0 }
        val frameDelta = if (firstSample) framesDecoded else framesDecoded - lastFramesDecoded
        val byteDelta = if (firstSample) bytesReceived else bytesReceived - lastBytesReceived
        lastFramesDecoded = framesDecoded
        lastBytesReceived = bytesReceived
        lastTimestampMs = timestampMs
        return buildMap {
            put("type", "stream.health")
            put("framesDecoded", framesDecoded)
            put("framesDropped", inbound.sumOf { it.long("framesDropped") })
            put("packetsLost", inbound.sumOf { it.long("packetsLost") })
            put("bytesReceived", bytesReceived)
            if (elapsedSeconds != null) {
                put("fps", frameDelta / elapsedSeconds)
                put("kbps", byteDelta * 8 / 1000.0 / elapsedSeconds)
            }
            inbound.firstNotNullOfOrNull { it["frameWidth"] as? Number }?.let { put("frameWidth", it.toLong()) }
            inbound.firstNotNullOfOrNull { it["frameHeight"] as? Number }?.let { put("frameHeight", it.toLong()) }
        }
    }

    private fun Map<String, Any>.long(key: String): Long = (this[key] as? Number)?.toLong() ?: 0L
}
