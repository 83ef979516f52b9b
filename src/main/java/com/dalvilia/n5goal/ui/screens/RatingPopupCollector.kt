/*
 * On each emission, sets the rating popup flag when the last server response is non-empty, does
 * not contain "Waiting", and did not come from the stick. The emitted value is ignored, and the
 * flag is only ever set to true here, never cleared.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.M5ViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class RatingPopupCollector(
    private val vm: M5ViewModel,
    private val showRatingPopup: MutableState<Boolean>
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val currentResponse = vm.lastServerResponse
        if (currentResponse.isNotEmpty() &&
            !currentResponse.contains("Waiting") &&
            !vm.lastResponseFromStick
        ) {
            showRatingPopup.value = true
        }
    }
}
