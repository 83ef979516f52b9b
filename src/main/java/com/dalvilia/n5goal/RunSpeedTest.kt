/*
 * Pings the main server, and the KAL server when its URL is given, in parallel child coroutines,
 * and turns each reply into a SpeedTestServerResult. Once both finish, it switches to the main
 * thread, sends one remote log line with each server's latency or error, and passes the list to
 * the completion callback.
 */
package com.dalvilia.n5goal

import com.dalvilia.n5goal.M5ViewModel.PingResult
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runSpeedTest(
    model: M5ViewModel,
    mainUrlString: String,
    kalUrlString: String?,
    currentNet: String,
    completion: (List<SpeedTestServerResult>) -> Unit
) {
    // Holds a placeholder until the ping job assigns it, so MAIN is always the first result.
    var r1 = SpeedTestServerResult(name = "MAIN", ok = false, latencyMs = null, serverTime = null, errorText = "No data")
    // Stays null when no KAL URL is given, and listOfNotNull then drops it.
    var r2: SpeedTestServerResult? = null
    val jobs = mutableListOf<Job>()

    jobs.add(launch {
        // NetErr keeps its message, and any other non-Ok result becomes "Parse error".
        r1 = when (val res = model.pingBlocking(mainUrlString, false)) {
            is PingResult.Ok -> {
                SpeedTestServerResult(
                    name = "MAIN",
                    ok = (res.res.status?.lowercase() == "ok"),
                    latencyMs = res.res.latency,
                    serverTime = res.res.server_time,
                    errorText = null
                )
            }
            is PingResult.NetErr -> SpeedTestServerResult(name = "MAIN", ok = false, latencyMs = null, serverTime = null, errorText = res.message)
            else -> SpeedTestServerResult(name = "MAIN", ok = false, latencyMs = null, serverTime = null, errorText = "Parse error")
        }
    })

    if (kalUrlString != null) {
        jobs.add(launch {
            r2 = when (val res = model.pingBlocking(kalUrlString, false)) {
                is PingResult.Ok -> {
                    SpeedTestServerResult(
                        name = "KAL",
                        ok = (res.res.status?.lowercase() == "ok"),
                        latencyMs = res.res.latency,
                        serverTime = res.res.server_time,
                        errorText = null
                    )
                }
                is PingResult.NetErr -> SpeedTestServerResult(name = "KAL", ok = false, latencyMs = null, serverTime = null, errorText = res.message)
                else -> SpeedTestServerResult(name = "KAL", ok = false, latencyMs = null, serverTime = null, errorText = "Parse error")
            }
        })
    }

    // Both jobs must finish before r1 and r2 are read below.
    jobs.joinAll()

    withContext(Dispatchers.Main) {
        val results = listOfNotNull(r1, r2)
        val logParts = results.map {
            // Latency prints with two decimals in the US locale, so 12.3456 becomes "MAIN: 12.35
            // ms". Without a latency, the error text is shown, or "Err" if there is none.
            if (it.latencyMs != null) "${it.name}: ${"%.2f".format(Locale.US, it.latencyMs)} ms" else "${it.name}: ${it.errorText ?: "Err"}"
        }
        model.sendRemoteLog("speedtest", "Screen: Settings | Net: $currentNet | Latency: ${logParts.joinToString(" | ")}")
        completion(results)
    }
}
