package com.dalvilia.n5goal.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.M5ViewModel

internal class GoalScreenLambda39(
    private val `$model`: M5ViewModel,
    private val `$sounds`: MutableState<SoundEngine?>,
    private val `$appContext`: MutableState<Context?>,
    private val `$hasSpokenTeamAnnouncement`: MutableState<Boolean>,
    private val `$glowComplete`: MutableState<Boolean>,
    private val `$context`: Context,
    private val `$successEvents`: MutableIntState,
    private val `$showSplash`: MutableState<Boolean>,
    private val `$splashGraceFired`: MutableState<Boolean>,
    private val `$activity`: Activity
) : Function1<DisposableEffectScope, Any> {
    
    /**
     * The effect scope comes in as the call argument and goes last, after the captured values.
     * Whatever goalScreenAction39 returns is passed back unchanged as this effect's result.
     */
    override fun invoke(scope: DisposableEffectScope): Any {
        return goalScreenAction39(`$model`, `$sounds`, `$appContext`, `$hasSpokenTeamAnnouncement`, `$glowComplete`, `$context`, `$successEvents`, `$showSplash`, `$splashGraceFired`, `$activity`, scope)
    }
}
