/*
 * Handles the reply to a remote log request. A 2xx status is logged locally as OK, while a network
 * failure or any other status is logged and reported through model.triggerLogError(type).
 */
package com.dalvilia.n5goal

import android.util.Log

import java.io.IOException


import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SendRemoteLogCallback(
    private val model: M5ViewModel,
    private val type: String,
    private val network: String,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.d("N5Goal", "⚠️ Logging API Network Error: ${e.message}")
        model.writeLocalLog("FAIL [$type] net=$network error=${e.message}")
        model.triggerLogError(type)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // Only 200..299 counts as success; a 302 or a 404 goes to the failure branch.
            if (it.code in 200..299) {
                model.writeLocalLog("OK [$type] net=$network http=${it.code}")
            } else {
                // A missing or unreadable body becomes "No response body"; the local log keeps
                // only its first 200 characters.
                val body = try { it.body?.string() } catch (e: Exception) { null } ?: "No response body"
                Log.d("N5Goal", "⚠️ Logging API HTTP Error: ${it.code}")
                Log.d("N5Goal", "⚠️ Server says: $body")
                model.writeLocalLog("FAIL [$type] net=$network http=${it.code} body=${body.take(200)}")
                model.triggerLogError(type)
            }
        }
    }
}
