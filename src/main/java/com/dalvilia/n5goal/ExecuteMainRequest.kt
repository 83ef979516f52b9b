/*
 * Posts bodyData as JSON to mainUrlString, stores the raw reply in mainRawResponse and turns the
 * parsed ExecuteResponse into a short user message. Both results go back through Ref holders owned
 * by the caller, so the caller's defaults survive whenever a step does not write them.
 */
package com.dalvilia.n5goal

import kotlin.jvm.internal.Ref

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ExecuteMainRequest(
    private val model: M5ViewModel,
    private val currentNet: String,
    private val mainUrlString: String,
    private val goalId: Int,
    private val bodyData: String,
    private val mainRawResponse: Ref.ObjectRef<String>,
    private val userFriendlyMessage: Ref.ObjectRef<String>,
) {
    fun execute() {
        model.writeLocalLog("SEND [execute/MAIN] net=$currentNet url=$mainUrlString goalId=$goalId")
        try {
            val request = Request.Builder()
                .url(mainUrlString)
                .header("Connection", "keep-alive")
                .post(bodyData.toRequestBody(model.jsonMediaType))
                .build()
            model.httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                // A null body leaves both holders at the caller's defaults.
                if (body != null) {
                    mainRawResponse.element = body
                    model.writeLocalLog("OK [execute/MAIN] net=$currentNet resp=${body.take(150)}")
                    // If parsing fails, the raw body is still kept and the message reports the
                    // HTTP code, even for a 200 status.
                    try {
                        val resp = model.gson.fromJson(body, ExecuteResponse::class.java)
                        // is_game_ready is checked first, so
                        // {"is_game_ready":false,"is_executed_all":true} gives "Game not started";
                        // a null parse result falls through to "OK".
                        userFriendlyMessage.element = when {
                            resp?.is_game_ready == false -> "Game not started"
                            resp?.is_executed_all == true -> "Goal registered"
                            else -> "OK"
                        }
                    } catch (_: Exception) { userFriendlyMessage.element = "Error: HTTP ${response.code}" }
                }
            }
        } catch (e: Exception) {
            val msg = e.message ?: e.toString()
            mainRawResponse.element = "Err: $msg"
            userFriendlyMessage.element = "Error: $msg"
            model.writeLocalLog("FAIL [execute/MAIN] net=$currentNet error=$msg")
        }
    }
}
