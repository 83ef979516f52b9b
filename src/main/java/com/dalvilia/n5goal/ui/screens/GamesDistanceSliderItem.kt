/*
 * Holds the slider's step, maximum, unit text and two float states, and forwards all six unchanged
 * to GamesScreenDistanceSliderView when a lazy list item renders.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class GamesDistanceSliderItem(
    val radiusStep: Float,
    val maxRadius: Float,
    val gc: GamesPalette,
    val distanceUnit: String,
    val maxDistanceDraft: MutableState<Float>,
    val maxDistance: MutableState<Float>
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        GamesScreenDistanceSliderView(radiusStep, maxRadius, gc, distanceUnit, maxDistanceDraft, maxDistance)
    }
}
