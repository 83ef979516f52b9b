/*
 * Packs the Games screen's state into a (LazyListScope) -> Unit so that GamesScreen can pass it as
 * LazyColumn's content. Invoking it forwards every field to gamesScreenLazyList, which adds the
 * list's items. The MutableState fields are the same holders that GamesScreen fills in its
 * SideEffect, so the items read the values from the latest composition.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.dalvilia.n5goal.GameModel
import com.dalvilia.n5goal.M5ViewModel

// The games list's content, built by gamesScreenLazyList from the screen's state
internal class GamesListContent(
    val hasLocation: Boolean, val palette: GamesPalette, val model: M5ViewModel,
    val filteredCount: MutableState<Int>, val activeSheet: MutableState<FilterKind?>,
    val fCountry: MutableState<String?>, val fCity: MutableState<String?>,
    val showInfo: MutableState<Boolean>, val maxDistanceDraft: MutableState<Float>,
    val maxDistance: MutableState<Float>, val radiusStep: Float, val maxRadius: Float,
    val distanceUnit: String, val liveGame: MutableState<GameModel?>,
    val showAttendingDetail: MutableState<Boolean>, val nowTick: MutableState<Long>,
    val distMeters: MutableState<Map<String, Double>>, val pinned: MutableState<GameModel?>,
    val context: android.content.Context, val loading: MutableState<Boolean>,
    val unitFactor: Double, val days: MutableState<List<DayGroup>>, val detail: MutableState<GameModel?>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Arguments follow gamesScreenLazyList's parameter order. Several neighbours share a type,
        // so a swapped pair would still compile.
        gamesScreenLazyList(hasLocation, palette, model, filteredCount, activeSheet, fCountry, fCity, showInfo, maxDistanceDraft, maxDistance, radiusStep, maxRadius, distanceUnit, liveGame, showAttendingDetail, nowTick, distMeters, pinned, context, loading, unitFactor, days, detail, scope)
    }
}
