/*
 * Holds the view model so a sheet's column scope can render the player card through the Content
 * extension.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dalvilia.n5goal.M5ViewModel

class PlayerCardSheetContent(
    private val vm: M5ViewModel
) {
    @Composable
    fun ColumnScope.Content() {
        PlayerCardView(vm)
    }
}
