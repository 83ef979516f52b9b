/*
 * Pairs a team name with a hex color string, converted to a Color on each read.
 */
package com.dalvilia.n5goal

import androidx.compose.ui.graphics.Color
import com.dalvilia.n5goal.ui.theme.colorFromHex
import java.util.UUID

data class MLSTeam(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val hexColor: String
) {
    val color: Color get() = colorFromHex(hexColor)
}
