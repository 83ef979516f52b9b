package com.dalvilia.n5goal.ui.screens

import android.app.Activity
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewModelScope
import com.dalvilia.n5goal.M5ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Team 1's goal button (standard layout); the label is the team name shown on it. */
internal fun sendTeam1ButtonGoal(label: String, model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>) =
    sendGoal(model, context, successEvents, true, "Button T1 ($label)", vibOk, vibHit, vibResetJob)

/** Team 2's goal button (standard layout). */
internal fun sendTeam2ButtonGoal(label: String, model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>) =
    sendGoal(model, context, successEvents, false, "Button T2 ($label)", vibOk, vibHit, vibResetJob)

/** Screen input: a tap on the left half of the screen is team 1's goal. */
internal fun sendTeam1ScreenTapGoal(model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>) =
    sendGoal(model, context, successEvents, true, "Screen T1 (${model.team1Name})", vibOk, vibHit, vibResetJob)

/** Screen input: a tap on the right half is team 2's goal. */
internal fun sendTeam2ScreenTapGoal(model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>) =
    sendGoal(model, context, successEvents, false, "Screen T2 (${model.team2Name})", vibOk, vibHit, vibResetJob)

/** Team 1's compact goal button under the MLB/MLS live view. */
internal fun sendTeam1LiveButtonGoal(model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>) =
    sendGoal(model, context, successEvents, true, "Button T1 (${model.team1Name})", vibOk, vibHit, vibResetJob)

/** Team 2's compact goal button under the MLB/MLS live view. */
internal fun sendTeam2LiveButtonGoal(model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>) =
    sendGoal(model, context, successEvents, false, "Button T2 (${model.team2Name})", vibOk, vibHit, vibResetJob)

/**
 * The Goal screen's DisposableEffect body: sounds, the 1.5 s entry splash (then the one-time team
 * announcement), the volume-key handler (LEFT = team 1, RIGHT = team 2) and the ping/odds/messages
 * session, all undone by [GoalScreenDisposable].
 */
internal fun startGoalScreenSession(model: M5ViewModel, sounds: MutableState<SoundEngine?>, appContext: MutableState<Context?>, hasSpokenTeamAnnouncement: MutableState<Boolean>, glowComplete: MutableState<Boolean>, context: Context, successEvents: MutableIntState, showSplash: MutableState<Boolean>, splashGraceFired: MutableState<Boolean>, activity: Activity, scope: DisposableEffectScope): DisposableEffectResult {
    val app = context.applicationContext
    appContext.value = app
    if (sounds.value == null) sounds.value = SoundEngine(app)
    glowComplete.value = true
    showSplash.value = true
    splashGraceFired.value = false
    model.viewModelScope.launch {
        delay(1_500)
        showSplash.value = false
        splashGraceFired.value = true
        if (!hasSpokenTeamAnnouncement.value) {
            hasSpokenTeamAnnouncement.value = true
            sounds.value?.announce("${model.team1Name} versus ${model.team2Name}")
        }
    }
    model.goalVolumeHandler = { side ->
        val isTeam1 = side == VolumeSide.LEFT
        sendGoal(model, context, successEvents, isTeam1, if (isTeam1) "Volume T1 (${model.team1Name})" else "Volume T2 (${model.team2Name})")
    }
    model.startPersistentSession()
    return GoalScreenDisposable(model, activity)
}

/**
 * Sends one goal press: a short buzz now; when the answer is recorded, a buzz telling success from
 * failure, vibOk/vibHit for the on-screen feedback (vibHit clears after 600 ms) and, for a
 * registered goal, one more success event.
 */
private fun sendGoal(
    model: M5ViewModel, context: Context, successEvents: MutableIntState, isTeam1: Boolean, source: String,
    vibOk: MutableState<Boolean?>? = null, vibHit: MutableState<Boolean>? = null, vibResetJob: MutableState<Job?>? = null,
) {
    model.lastResponseFromStick = false
    vibrate(context, 40)
    val since = model.lastResponseTimestamp
    model.lastServerResponse = "Waiting for server…"
    model.sendExecuteRequest(isTeam1, source)
    model.viewModelScope.launch {
        snapshotFlow { model.lastResponseTimestamp }.first { it != since }
        val answer = model.lastServerResponse
        val ok = answer == "Goal registered" || answer == "OK"
        if (ok) vibrate(context, 120) else vibrate(context, 80, 80, 80)
        if (answer == "Goal registered") successEvents.intValue++
        if (vibOk == null || vibHit == null || vibResetJob == null) return@launch
        vibOk.value = ok
        vibHit.value = true
        vibResetJob.value?.cancel()
        vibResetJob.value = model.viewModelScope.launch {
            delay(600)
            vibHit.value = false
        }
    }
}

/** One buzz of [ms], or on/off pulses when more values are given. */
private fun vibrate(context: Context, vararg ms: Long) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    if (!vibrator.hasVibrator()) return
    vibrator.vibrate(
        if (ms.size == 1) VibrationEffect.createOneShot(ms[0], VibrationEffect.DEFAULT_AMPLITUDE)
        else VibrationEffect.createWaveform(longArrayOf(0) + ms, -1)
    )
}

/** "43(51) ms", "43(Err) ms", "Err ms" or "43 ms" -> its values; null before the first ping. */
internal fun parseLatency(text: String): ParsedLatency? {
    val s = text.trim().removeSuffix("ms").trim()
    if (s.isEmpty()) return null
    val open = s.indexOf('(')
    val mainPart = if (open >= 0) s.substring(0, open) else s
    val kalPart = if (open >= 0) s.substring(open + 1).removeSuffix(")") else null
    val main = mainPart.trim().toIntOrNull()
    val kal = kalPart?.trim()?.toIntOrNull()
    return ParsedLatency(main, kal, kalPart != null, main == null, kalPart != null && kal == null)
}
