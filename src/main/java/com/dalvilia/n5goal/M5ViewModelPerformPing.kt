package com.dalvilia.n5goal

import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Пингует MAIN и (если задан) KAL параллельно, затем на главном потоке
// обновляет задержку, рассылает PING датчикам и отправляет удалённый лог.
internal class M5ViewModelPerformPing(
    private val model: M5ViewModel,
    private val mainUrlString: String,
    private val kalUrlString: String?,
    private val currentNet: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Set by the two launched jobs and read after joinAll; a null latency means that ping failed.
        var latency1: Double? = null
        var error1: String? = null
        var latency2: Double? = null
        var error2: String? = null

        val jobs = ArrayList<Job>()
        jobs.add(scope.launch {
            when (val r = model.pingBlocking(mainUrlString, true)) {
                is M5ViewModel.PingResult.Ok -> {
                    latency1 = r.res.latency
                    // Смещение часов устройства относительно сервера
                    val off = r.offsetMs
                    if (off != null) {
                        model.clockOffsetMs = off
                        // Every non-null offset is stored; only those beyond 1.5 s are also
                        // logged.
                        if (abs(off) > 1500L) {
                            model.writeLocalLog("CLOCK offset=${off}ms (часы устройства расходятся с сервером — корректирую таймстемпы)")
                        }
                    }
                }
                is M5ViewModel.PingResult.NetErr -> {
                    error1 = r.message
                    model.writeLocalLog("FAIL [ping/MAIN] net=$currentNet url=$mainUrlString error=${r.message}")
                }
                is M5ViewModel.PingResult.ParseErr -> {
                    error1 = r.message
                    model.writeLocalLog("FAIL [ping/MAIN] net=$currentNet parse_error=${r.message}")
                }
                M5ViewModel.PingResult.NoData -> {
                    error1 = "No data"
                    model.writeLocalLog("FAIL [ping/MAIN] net=$currentNet no_data")
                }
            }
        })

        // KAL is pinged only when its URL is given; otherwise every summary leaves it out.
        if (kalUrlString != null) {
            jobs.add(scope.launch {
                when (val r = model.pingBlocking(kalUrlString, true)) {
                    is M5ViewModel.PingResult.Ok -> {
                        latency2 = r.res.latency
                        // offset берётся только с основного URL
                    }
                    is M5ViewModel.PingResult.NetErr -> {
                        error2 = r.message
                        model.writeLocalLog("FAIL [ping/KAL] net=$currentNet url=$kalUrlString error=${r.message}")
                    }
                    is M5ViewModel.PingResult.ParseErr -> {
                        error2 = r.message
                        model.writeLocalLog("FAIL [ping/KAL] net=$currentNet parse_error=${r.message}")
                    }
                    M5ViewModel.PingResult.NoData -> {
                        error2 = "No data"
                        model.writeLocalLog("FAIL [ping/KAL] net=$currentNet no_data")
                    }
                }
            })
        }

        // Waits for both launched pings, so the summary sees every result.
        jobs.joinAll()

        // The latency text and the BLE broadcast are updated on the main thread.
        withContext(Dispatchers.Main) {
            // Краткая строка задержки (KAL в скобках)
            val l1 = latency1?.let { String.format(Locale.US, "%.0f", it) } ?: "Err"
            var txt = "$l1 ms"
            if (kalUrlString != null) {
                // Example: MAIN 42.6 and a failed KAL give "43(Err) ms".
                val l2 = latency2?.let { String.format(Locale.US, "%.0f", it) } ?: "Err"
                txt = "$l1($l2) ms"
            }
            // This is set even when every ping fails; it then reads "Err ms", or "Err(Err) ms" with KAL.
            model.lastPingLatency = txt

            // Шлём PING только датчикам.
            model.ble.broadcastPingToSticks()

            // Детальная строка для удалённого лога
            val strMain = latency1?.let { String.format(Locale.US, "%.2f ms", it) }
                ?: "Err (${error1 ?: "Unknown"})"
            // Example: "MAIN: 42.57 ms | KAL: Err (No data)".
            var currentTxt = "MAIN: $strMain"
            if (kalUrlString != null) {
                val strKal = latency2?.let { String.format(Locale.US, "%.2f ms", it) }
                    ?: "Err (${error2 ?: "Unknown"})"
                currentTxt += " | KAL: $strKal"
            }

            // Если ни один пинг не дал задержки — событие auto_speedtest.
            val bothFailed = latency1 == null && latency2 == null
            val pingEvent = if (bothFailed) "auto_speedtest" else "speedtest"
            model.sendRemoteLog(pingEvent, "Screen: Goal | Net: $currentNet | Latency: $currentTxt")
        }
    }
}
