/*
 * Pairs a team name with a hex color string exposed as a Compose Color; without an explicit id,
 * each instance gets a random UUID.
 */
package com.dalvilia.n5goal

import androidx.compose.ui.graphics.Color
import com.dalvilia.n5goal.ui.theme.colorFromHex
import java.util.UUID

data class MLBTeam(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val hexColor: String
) {
    // Parsed from hexColor on each access
    val color: Color
        get() = colorFromHex(hexColor)
}
