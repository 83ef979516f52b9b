package com.dalvilia.n5goal.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.M5ViewModel
import kotlinx.coroutines.Job

internal class GoalScreenLambda31(
    private val `$model`: M5ViewModel,
    private val `$context`: Context,
    private val `$vibOk`: MutableState<Boolean?>,
    private val `$successEvents`: MutableIntState,
    private val `$vibHit`: MutableState<Boolean>,
    private val `$vibResetJob`: MutableState<Job?>
) : Function0<Any?> {
    override fun invoke(): Any? {
        return goalScreenAction31(`$model`, `$context`, `$vibOk`, `$successEvents`, `$vibHit`, `$vibResetJob`)
    }
}
