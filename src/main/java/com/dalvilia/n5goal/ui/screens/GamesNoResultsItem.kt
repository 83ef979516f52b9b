/*
 * Shows GamesScreenNoResultsView as a lazy list item and hands it the shared city and country
 * filter states.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class GamesNoResultsItem(
    val gc: GamesPalette,
    val fCity: MutableState<String?>,
    val fCountry: MutableState<String?>
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // The 40 dp top padding is fixed here, not a constructor value.
        GamesScreenNoResultsView(gc, fCity, fCountry, Modifier.padding(top = 40.dp))
    }
}
