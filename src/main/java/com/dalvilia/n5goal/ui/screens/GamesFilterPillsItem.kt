/*
 * Wraps the filter pill row as a lazy list item, passing every constructor value in declaration
 * order to GamesScreenFilterPillsRow.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dalvilia.n5goal.M5ViewModel

internal class GamesFilterPillsItem(
    val vm: M5ViewModel,
    val gc: GamesPalette,
    val activeSheet: MutableState<FilterKind?>,
    val fCountry: MutableState<String?>,
    val fCity: MutableState<String?>,
    val showInfo: MutableState<Boolean>
) {
    /**
     * The states go over as MutableState holders, so the row shares them with whoever built this
     * item.
     */
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        GamesScreenFilterPillsRow(vm, gc, activeSheet, fCountry, fCity, showInfo)
    }
}
