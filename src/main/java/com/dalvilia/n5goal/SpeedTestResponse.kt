package com.dalvilia.n5goal

/**
 * Every field may be absent; nothing here guarantees latency or server_time arrive.
 */
data class SpeedTestResponse(
    val status: String? = null,
    val latency: Double? = null,
    val server_time: Double? = null
)
