/*
 * Resets the manual team flip to false and the manual batter to null each time false is emitted;
 * emissions of true change nothing.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ManualSelectionResetCollector(
    private val manualTeamFlip: MutableState<Boolean>,
    private val manualBatterId: MutableState<Int?>
) : FlowCollector<Boolean> {
    override suspend fun emit(selected: Boolean) {
        if (!selected) {
            manualTeamFlip.value = false
            manualBatterId.value = null
        }
    }
}
