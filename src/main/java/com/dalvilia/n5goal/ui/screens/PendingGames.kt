package com.dalvilia.n5goal.ui.screens
// TEMPORARY placeholders (the Games helper replaces this file with the real code and deletes it)
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dalvilia.n5goal.GameModel
import com.dalvilia.n5goal.M5ViewModel
@Composable fun GamesScreen(vm: M5ViewModel) { TODO() }
internal fun gamesScreenLazyList(flag: Boolean, palette: GamesPalette, model: M5ViewModel, filteredCount: MutableState<Any?>, activeSheet: MutableState<Any?>, fCountry: MutableState<Any?>, fCity: MutableState<Any?>, showInfo: MutableState<Any?>, maxDistanceDraft: MutableState<Any?>, maxDistance: MutableState<Any?>, radiusStep: Float, maxRadius: Float, distanceUnit: String, liveGame: MutableState<Any?>, showAttendingDetail: MutableState<Any?>, nowTick: MutableState<Any?>, distMeters: MutableState<Any?>, pinned: MutableState<Any?>, context: Context, loading: MutableState<Any?>, unitFactor: Double, query: MutableState<Any?>, detail: MutableState<Any?>, scope: LazyListScope) { TODO() }
@Composable internal fun GamesScreenDistanceSliderView(radiusStep: Float, maxRadius: Float, gc: GamesPalette, distanceUnit: String, maxDistanceDraft: MutableState<Float>, maxDistance: MutableState<Float>) { TODO() }
@Composable internal fun GamesScreenFilterPillsRow(vm: M5ViewModel, gc: GamesPalette, activeSheet: MutableState<FilterKind?>, fCountry: MutableState<String?>, fCity: MutableState<String?>, showInfo: MutableState<Boolean>) { TODO() }
@Composable internal fun GamesScreenHeaderView(gc: GamesPalette, vm: M5ViewModel, filteredCount: MutableState<Int>) { TODO() }
@Composable internal fun GamesScreenLoadingView(gc: GamesPalette) { TODO() }
@Composable internal fun GamesScreenNoResultsView(gc: GamesPalette, fCity: MutableState<String?>, fCountry: MutableState<String?>, modifier: Modifier) { TODO() }
@Composable internal fun GamesScreenPinnedAttending(gc: GamesPalette, liveGame: MutableState<GameModel?>, showAttendingDetail: MutableState<Boolean>, context: Context, nowTick: MutableState<Long>, unitFactor: Double, distanceUnit: String, distMeters: MutableState<Map<String, Double>>, g: GameModel) { TODO() }
