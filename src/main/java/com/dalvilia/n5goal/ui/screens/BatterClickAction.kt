package com.dalvilia.n5goal.ui.screens

import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.MLBPlayerInfo

/**
 * A batter-picker row's tap: pins the player as the manual batter and closes the picker. The view
 * model's manualMLBSelection follows manualBatterId in MLBLiveView.
 */
internal class BatterClickAction(
    private val info: MLBPlayerInfo,
    private val manualBatterId: MutableState<Int?>,
    private val showBatterPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        GoalScreenPlayerSelect(info, manualBatterId, showBatterPicker).invoke()
    }
}
