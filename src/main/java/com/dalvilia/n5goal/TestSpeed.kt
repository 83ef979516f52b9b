/*
 * Measures latency against a required MAIN server and an optional KAL server, building a
 * multi-line result text and a short one-line log. Each server gets its own child coroutine
 * launched in the receiver scope. Each coroutine writes only its own pair of strings, so the two
 * never share a variable. After both jobs are joined, the texts are joined MAIN first, sent as a
 * remote log tagged with the current network, and passed to completion.
 */
package com.dalvilia.n5goal

import java.util.Locale

import com.dalvilia.n5goal.M5ViewModel.PingResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Pings both servers concurrently, then reports the combined result on the main thread.
suspend fun CoroutineScope.testSpeed(
    model: M5ViewModel,
    mainUrlString: String,
    kalUrlString: String?,
    currentNet: String,
    completion: (String) -> Unit
) {
    var result1 = "MAIN: Error"
    var log1 = "MAIN: Err"
    // These stay empty when kalUrlString is null, so the combined text then holds only the MAIN
    // section.
    var result2 = ""
    var log2 = ""
    
    val jobs = mutableListOf<Job>()
    
    jobs.add(launch {
        val res = model.pingBlocking(mainUrlString, false)
        when (res) {
            is PingResult.Ok -> {
                // Locale.US keeps a dot as the decimal separator whatever the device locale; a
                // null latency prints as "0.00", and 12.3 prints as "12.30".
                val latencyStr = String.format(Locale.US, "%.2f", res.res.latency ?: 0.0)
                result1 = "MAIN: Status: ${res.res.status}\nLatency: $latencyStr ms\nServer Time: ${model.plainDouble(res.res.server_time)}"
                log1 = "MAIN: $latencyStr ms"
            }
            is PingResult.NetErr -> {
                result1 = "MAIN: Net Err - ${res.message}"
                log1 = "MAIN: Net Err"
            }
            is PingResult.ParseErr -> {
                result1 = "MAIN: Parse Err - ${res.message}"
                log1 = "MAIN: Parse Err"
            }
            PingResult.NoData -> {
                result1 = "MAIN: No Data"
                log1 = "MAIN: No Data"
            }
        }
    })

    if (kalUrlString != null) {
        jobs.add(launch {
            val res = model.pingBlocking(kalUrlString, false)
            when (res) {
                is PingResult.Ok -> {
                    val latencyStr = String.format(Locale.US, "%.2f", res.res.latency ?: 0.0)
                    // The leading separators live in the KAL strings, so the final concatenation
                    // needs no checks of its own.
                    result2 = "\n\nKAL: Status: ${res.res.status}\nLatency: $latencyStr ms\nServer Time: ${model.plainDouble(res.res.server_time)}"
                    log2 = " | KAL: $latencyStr ms"
                }
                is PingResult.NetErr -> {
                    result2 = "\n\nKAL: Net Err - ${res.message}"
                    log2 = " | KAL: Net Err"
                }
                is PingResult.ParseErr -> {
                    result2 = "\n\nKAL: Parse Err - ${res.message}"
                    log2 = " | KAL: Parse Err"
                }
                PingResult.NoData -> {
                    result2 = "\n\nKAL: No Data"
                    log2 = " | KAL: No Data"
                }
            }
        })
    }
    
    // The result strings are read only after this join, so neither server's text can be missed.
    jobs.joinAll()
    
    withContext(Dispatchers.Main) {
        val finalResult = result1 + result2
        val finalLog = log1 + log2
        // With both servers up, the log might read "MAIN: 12.30 ms | KAL: Net Err".
        model.sendRemoteLog("speedtest", "Screen: Settings | Net: $currentNet | Latency: $finalLog")
        completion(finalResult)
    }
}
