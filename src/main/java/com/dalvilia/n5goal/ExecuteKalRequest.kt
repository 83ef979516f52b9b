package com.dalvilia.n5goal

import kotlin.jvm.internal.Ref

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Same request as the main one, but it only fills kalRawResponse. The user-facing message therefore
 * comes from the main response alone.
 */
class ExecuteKalRequest(
    private val model: M5ViewModel,
    private val currentNet: String,
    private val kalUrlString: String,
    private val goalId: Int,
    private val bodyData: String,
    private val kalRawResponse: Ref.ObjectRef<String>,
) {
    fun execute() {
        model.writeLocalLog("SEND [execute/KAL] net=$currentNet url=$kalUrlString goalId=$goalId")
        try {
            val request = Request.Builder()
                .url(kalUrlString)
                .header("Connection", "keep-alive")
                .post(bodyData.toRequestBody(model.jsonMediaType))
                .build()
            model.httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                // A null body keeps the caller's default in kalRawResponse.
                if (body != null) {
                    kalRawResponse.element = body
                    model.writeLocalLog("OK [execute/KAL] net=$currentNet resp=${body.take(150)}")
                }
            }
        } catch (e: Exception) {
            val msg = e.message ?: e.toString()
            kalRawResponse.element = "Err: $msg"
            model.writeLocalLog("FAIL [execute/KAL] net=$currentNet error=$msg")
        }
    }
}
