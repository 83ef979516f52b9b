/*
 * Carries the header's inputs, including the filtered-count state, and renders
 * GamesScreenHeaderView with them inside a lazy list item.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dalvilia.n5goal.M5ViewModel

internal class GamesHeaderItem(
    val gc: GamesPalette,
    val vm: M5ViewModel,
    val filteredCount: MutableState<Int>
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        GamesScreenHeaderView(gc, vm, filteredCount)
    }
}
