/*
 * Renders the first row of the batter picker, which puts the screen back on the live batter.
 * Tapping it clears the shared manual-batter state and closes the picker. The check mark shows
 * whenever no manual batter is set.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * "Auto (live)" pseudo-row of the batter picker; choosing it clears the manual batter.
 */
@Composable
internal fun LazyItemScope.GoalScreenAutoRowItem(
    manualBatterId: MutableState<Int?>,
    showBatterPicker: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            // Setting null is what marks auto mode. The same state drives the check mark below, so
            // the mark appears on the next recomposition.
            manualBatterId.value = null
            showBatterPicker.value = false
        }.padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Auto (live)", color = MaterialTheme.colorScheme.onSurface)
        // The weighted spacer takes the leftover width, which pushes the check mark to the row's
        // right edge.
        Spacer(Modifier.weight(1f))
        if (manualBatterId.value == null) {
            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        }
    }
}
