package com.dalvilia.n5goal.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.M5ViewModel

internal class GoalScreenSessionEffect(
    private val model: M5ViewModel,
    private val sounds: MutableState<SoundEngine?>,
    private val appContext: MutableState<Context?>,
    private val hasSpokenTeamAnnouncement: MutableState<Boolean>,
    private val glowComplete: MutableState<Boolean>,
    private val context: Context,
    private val successEvents: MutableIntState,
    private val showSplash: MutableState<Boolean>,
    private val splashGraceFired: MutableState<Boolean>,
    private val activity: Activity
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return startGoalScreenSession(model, sounds, appContext, hasSpokenTeamAnnouncement, glowComplete, context, successEvents, showSplash, splashGraceFired, activity, scope)
    }
}
