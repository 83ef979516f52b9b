/*
 * Shows GamesScreenPinnedAttending as a lazy list item and passes through the stored game model,
 * shared states, Android context and distance unit values without reading them.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalvilia.n5goal.GameModel

internal class GamesPinnedAttendingItem(
    val g: GameModel,
    val gc: GamesPalette,
    val liveGame: MutableState<GameModel?>,
    val showAttendingDetail: MutableState<Boolean>,
    val context: android.content.Context,
    val nowTick: MutableState<Long>,
    val unitFactor: Double,
    val distanceUnit: String,
    val distMeters: MutableState<Map<String, Double>>
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // The Box adds 22 dp of horizontal padding, which the inner view is not given as an
        // argument.
        Box(modifier = Modifier.padding(horizontal = 22.dp)) {
            // Argument order differs from the constructor: the game model goes last.
            GamesScreenPinnedAttending(gc, liveGame, showAttendingDetail, context, nowTick, unitFactor, distanceUnit, distMeters, g)
        }
    }
}
