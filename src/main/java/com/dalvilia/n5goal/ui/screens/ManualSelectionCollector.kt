/*
 * On every game-data emission, clears the manual team flip and the chosen batter if the view model
 * reports no manual MLB selection; the emitted data itself is ignored.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.M5ViewModel
import com.dalvilia.n5goal.MLBGameData
import kotlinx.coroutines.flow.FlowCollector

internal class ManualSelectionCollector(
    private val vm: M5ViewModel,
    private val manualTeamFlip: MutableState<Boolean>,
    private val manualBatterId: MutableState<Int?>
) : FlowCollector<MLBGameData?> {
    override suspend fun emit(data: MLBGameData?) {
        if (!vm.manualMLBSelection) {
            // Each state is written only when it differs from the reset value, so nothing is
            // written when the selection is already clear.
            if (manualTeamFlip.value) manualTeamFlip.value = false
            if (manualBatterId.value != null) manualBatterId.value = null
        }
    }
}
