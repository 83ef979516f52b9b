package com.dalvilia.n5goal.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Tema ala iOS: biru sistem dan latar netral. */
private val LightColors = lightColorScheme(
    primary = Color(0xFF007AFFL),                   // #007AFF
    background = Color(0xFFF2F2F7L),                // iOS systemGroupedBackground (light)
    surface = Color.White,
)

private val DarkColors = darkColorScheme(
    primary = IOSColors.Blue,
    background = Color.Black,                      // iOS systemBackground (dark)
    surface = Color(0xFF1C1C1EL),                  // iOS secondarySystemBackground (dark)
)

/**
 * Konversi hex "#RRGGBB" atau "RRGGBB" ke Compose [Color]; panjang lain
 * dibaca apa adanya sebagai AARRGGBB. Return gray kalau format invalid.
 */
fun colorFromHex(hex: String): Color {
    val cleaned = hex.trim().removePrefix("#")
    // Six digits get an FF alpha so "#0A84FF" becomes opaque 0xFF0A84FF. Long is used because such
    // values exceed Int range. Empty, non-hex or over-long input yields null, hence gray.
    val argb = (if (cleaned.length == 6) "FF$cleaned" else cleaned).toLongOrNull(16)
        ?: return Color.Gray
    // Example: "#0A84FF" gives red 10/255, green 132/255, blue 255/255, alpha 1.
    return Color(
        red   = ((argb shr 16) and 0xFF).toInt() / 255f,
        green = ((argb shr 8) and 0xFF).toInt() / 255f,
        blue  = (argb and 0xFF).toInt() / 255f,
        alpha = ((argb shr 24) and 0xFF).toInt() / 255f,
    )
}

@Composable
fun N5GoalTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Roles not set above keep Material defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
