package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.dalvilia.n5goal.M5ViewModel

// Passes the captured screen state to gamesScreenLazyList to build the list content
internal class GamesScreenLazyListLambda(
    val flag: Boolean, val palette: GamesPalette, val model: M5ViewModel,
    val filteredCount: MutableState<Any?>, val activeSheet: MutableState<Any?>,
    val fCountry: MutableState<Any?>, val fCity: MutableState<Any?>,
    val showInfo: MutableState<Any?>, val maxDistanceDraft: MutableState<Any?>,
    val maxDistance: MutableState<Any?>, val radiusStep: Float, val maxRadius: Float,
    val distanceUnit: String, val liveGame: MutableState<Any?>,
    val showAttendingDetail: MutableState<Any?>, val nowTick: MutableState<Any?>,
    val distMeters: MutableState<Any?>, val pinned: MutableState<Any?>,
    val context: android.content.Context, val loading: MutableState<Any?>,
    val unitFactor: Double, val query: MutableState<Any?>, val detail: MutableState<Any?>
) : (LazyListScope) -> Unit {
    /**
     * Called with the list's LazyListScope each time the list content is built; every captured
     * value goes through unchanged, so the list reads and writes the same state objects as the
     * screen.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional and many share the type MutableState<Any?>, so a swapped pair
        // still compiles; keep the order matching gamesScreenLazyList, with scope last.
        gamesScreenLazyList(flag, palette, model, filteredCount, activeSheet, fCountry, fCity, showInfo, maxDistanceDraft, maxDistance, radiusStep, maxRadius, distanceUnit, liveGame, showAttendingDetail, nowTick, distMeters, pinned, context, loading, unitFactor, query, detail, scope)
    }
}
