/*
 * Holds the view model, context and four state holders as a () -> Unit. Each call runs
 * sendTeam1LiveButtonGoal with them, and unlike Team1ButtonGoal it needs no label.
 */
package com.dalvilia.n5goal.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.M5ViewModel
import kotlinx.coroutines.Job

/** Team 1's compact goal button under the MLB/MLS live view. */
internal class Team1LiveButtonGoal(
    private val model: M5ViewModel,
    private val context: Context,
    private val vibOk: MutableState<Boolean?>,
    private val successEvents: MutableIntState,
    private val vibHit: MutableState<Boolean>,
    private val vibResetJob: MutableState<Job?>
) : () -> Unit {
    /**
     * Same argument order as the constructor.
     */
    override fun invoke() {
        sendTeam1LiveButtonGoal(model, context, vibOk, successEvents, vibHit, vibResetJob)
    }
}
