/*
 * Stores one latency measurement with its context and formats it as a one-line text record; each
 * instance gets a random id unless one is given.
 */
package com.dalvilia.n5goal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class LatencyLog(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Date,
    val totalTime: Int,
    val networkTime: Int,
    val connectionType: String,
    val lat: Double,
    val lon: Double,
    val serverResponse: String
) {
    fun getCsvLine(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        // Replacing newlines and commas keeps the reply on one line without adding extra
        // comma-separated fields.
        val cleanResponse = serverResponse.replace("\n", " ").replace(",", ";")
        return "${sdf.format(timestamp)}, Time: ${totalTime}ms, Net: ${networkTime}ms, $connectionType, GPS: $lat;$lon, Response: $cleanResponse"
    }
}
