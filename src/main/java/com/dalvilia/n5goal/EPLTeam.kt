/*
 * Pairs a team name with a hex color string, and gives each instance a random UUID id unless one
 * is passed in.
 */
package com.dalvilia.n5goal

import androidx.compose.ui.graphics.Color
import com.dalvilia.n5goal.ui.theme.colorFromHex
import java.util.UUID

data class EPLTeam(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val hexColor: String
) {
    /**
     * Runs colorFromHex on every read instead of storing a Color.
     */
    val color: Color get() = colorFromHex(hexColor)
}
