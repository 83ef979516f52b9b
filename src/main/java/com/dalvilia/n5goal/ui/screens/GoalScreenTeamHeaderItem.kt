/*
 * Draws the small gray header that starts each team's group of batters in the picker.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvilia.n5goal.MLBTeamInfo

/**
 * Team-group header inside the picker.
 */
@Composable
internal fun LazyItemScope.GoalScreenTeamHeaderItem(team: MLBTeamInfo) {
    Text(
        "Batters — ${team.name ?: ""}",
        modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 6.dp),
        color = Color.Gray,
        fontSize = 13.sp
    )
}
