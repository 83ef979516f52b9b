package com.dalvilia.n5goal.ui.screens
// TEMPORARY placeholders (the Goal screen helper replaces this file with the real code and deletes it)
import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.M5ViewModel
import com.dalvilia.n5goal.MLBPlayerInfo
import kotlinx.coroutines.Job
@Composable fun GoalScreen(vm: M5ViewModel) { TODO() }
class SoundEngine
internal fun goalScreenAction1(label: String, model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>): Any? = TODO()
internal fun goalScreenAction57(label: String, model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>): Any? = TODO()
internal fun goalScreenAction16(model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>): Any? = TODO()
internal fun goalScreenAction17(model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>): Any? = TODO()
internal fun goalScreenAction29(model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>): Any? = TODO()
internal fun goalScreenAction31(model: M5ViewModel, context: Context, vibOk: MutableState<Boolean?>, successEvents: MutableIntState, vibHit: MutableState<Boolean>, vibResetJob: MutableState<Job?>): Any? = TODO()
internal fun goalScreenAction39(model: M5ViewModel, sounds: MutableState<SoundEngine?>, appContext: MutableState<Context?>, hasSpokenTeamAnnouncement: MutableState<Boolean>, glowComplete: MutableState<Boolean>, context: Context, successEvents: MutableIntState, showSplash: MutableState<Boolean>, splashGraceFired: MutableState<Boolean>, activity: Activity, scope: DisposableEffectScope): Any = TODO()
