/*
 * Team with a random default id, whose color is parsed from hexColor on every read.
 */
package com.dalvilia.n5goal

import androidx.compose.ui.graphics.Color
import com.dalvilia.n5goal.ui.theme.colorFromHex
import java.util.UUID

data class NHLTeam(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val hexColor: String
) {
    val color: Color get() = colorFromHex(hexColor)
}
