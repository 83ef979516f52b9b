/*
 * Runs the main request and the optional KAL request as concurrent children of the caller's scope,
 * waits for both, then records the outcome on Dispatchers.Main. The Ref holders are shared with
 * the request classes, and each holder is written by only one of them.
 */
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
    private val mainUrlString: String,
    private val kalUrlString: String?,
    private val currentNet: String,
    private val goalId: Int,
    private val bodyData: String,
    private val sourceName: String,
) {
    suspend fun CoroutineScope.execute() {
        // These defaults stand whenever a request is skipped or gets no body; an unparseable main
        // URL leaves "Connection Error" as the user message.
        val mainRawResponse = Ref.ObjectRef<String>()
        mainRawResponse.element = "Error"
        val userFriendlyMessage = Ref.ObjectRef<String>()
        userFriendlyMessage.element = "Connection Error"
        val kalRawResponse = Ref.ObjectRef<String>()
        kalRawResponse.element = "Skipped"
        val jobs = mutableListOf<Job>()

        if (mainUrlString.toHttpUrlOrNull() != null) {
            jobs += launch {
                ExecuteMainRequest(model, currentNet, mainUrlString, goalId, bodyData, mainRawResponse, userFriendlyMessage).execute()
            }
        }

        // A non-null but unparseable KAL URL sends nothing, yet it is still reported, as "KAL:
        // [Skipped]".
        if (kalUrlString != null && kalUrlString.toHttpUrlOrNull() != null) {
            jobs += launch {
                ExecuteKalRequest(model, currentNet, kalUrlString, goalId, bodyData, kalRawResponse).execute()
            }
        }

        // Joining first makes sure the holders are final before ExecuteRecordResult reads them.
        jobs.joinAll()
        withContext(Dispatchers.Main) {
            ExecuteRecordResult(model, userFriendlyMessage, kalUrlString, mainRawResponse, kalRawResponse, currentNet, sourceName).execute()
        }
    }
}
