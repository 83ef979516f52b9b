/*
 * Click action for a player row: it sets that player's id as the manual batter, then closes the
 * picker.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.MLBPlayerInfo

internal class GoalScreenPlayerSelect(
    private val player: MLBPlayerInfo,
    private val manualBatterId: MutableState<Int?>,
    private val showBatterPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        manualBatterId.value = player.id
        showBatterPicker.value = false
    }
}
