package com.dalvilia.n5goal

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class SendExecuteRequestJob(
    private val model: M5ViewModel,
    private val urlString1: String,
    private val urlString2: String?,
    private val currentNet: String,
    private val goalId: Int,
    private val bodyData: String,
    private val sourceName: String,
) {
    suspend fun CoroutineScope.execute() {
        // These defaults are what gets recorded when a request is skipped, throws before writing,
        // or returns no body.
        val rawResponse1 = Ref.ObjectRef<String>()
        rawResponse1.element = "Error"
        val userFriendlyMessage = Ref.ObjectRef<String>()
        userFriendlyMessage.element = "Connection Error"
        val rawResponse2 = Ref.ObjectRef<String>()
        rawResponse2.element = "Skipped"
        val jobs = mutableListOf<Job>()

        // An unparsable URL is never sent, so its defaults stay.
        if (urlString1.toHttpUrlOrNull() != null) {
            // Both requests run concurrently. Each ref is written by one job only, and
            // userFriendlyMessage only by the main one.
            jobs += launch {
                ExecuteMainRequest(model, currentNet, urlString1, goalId, bodyData, rawResponse1, userFriendlyMessage).execute()
            }
        }

        if (urlString2 != null && urlString2.toHttpUrlOrNull() != null) {
            jobs += launch {
                ExecuteKalRequest(model, currentNet, urlString2, goalId, bodyData, rawResponse2).execute()
            }
        }

        // Waits for both jobs so the refs are final before they are recorded.
        jobs.joinAll()
        withContext(Dispatchers.Main) {
            ExecuteRecordResult(model, userFriendlyMessage, urlString2, rawResponse1, rawResponse2, currentNet, sourceName).execute()
        }
    }
}
