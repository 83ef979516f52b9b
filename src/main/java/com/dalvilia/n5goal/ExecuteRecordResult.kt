/*
 * Publishes the main request's user message and a timestamp on the model, then sends one remote
 * log line with the network, the active input modes, the source and the raw responses.
 * SendExecuteRequestJob calls it on Dispatchers.Main after both requests have finished.
 */
package com.dalvilia.n5goal

import kotlin.jvm.internal.Ref

class ExecuteRecordResult(
    private val model: M5ViewModel,
    private val userFriendlyMessage: Ref.ObjectRef<String>,
    private val kalUrlString: String?,
    private val mainRawResponse: Ref.ObjectRef<String>,
    private val kalRawResponse: Ref.ObjectRef<String>,
    private val currentNet: String,
    private val sourceName: String,
) {
    fun execute() {
        model.lastServerResponse = userFriendlyMessage.element
        model.lastResponseTimestamp = System.currentTimeMillis()
        // Without a second URL only the main response is reported, and kalRawResponse's default is
        // left out.
        val infoMessage = if (kalUrlString != null)
            "MAIN: [${mainRawResponse.element}] | KAL: [${kalRawResponse.element}]"
        else
            mainRawResponse.element
        // Enabled modes are joined with "+", so stick and screen give "stick+screen"; with none
        // enabled the list becomes "none".
        val activeModes = buildList {
            if (model.useStickInput) add("stick")
            if (model.useVolumeInput) add("volume")
            if (model.useScreenInput) add("screen")
        }.ifEmpty { listOf("none") }.joinToString("+")
        model.sendRemoteLog("goalbutton", "Screen: Goal | Net: $currentNet | Inputs: $activeModes | Source: $sourceName | Response: $infoMessage")
    }
}
