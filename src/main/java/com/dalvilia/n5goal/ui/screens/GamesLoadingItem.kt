/*
 * Renders GamesScreenLoadingView as a lazy list item from one stored value.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.runtime.Composable

internal class GamesLoadingItem(
    val gc: GamesPalette
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        GamesScreenLoadingView(gc)
    }
}
