/*
 * Gives the "Unpair" label in the destructive color, for a row slot such as a button's content.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SettingsScreenUnpairLabel(sc: SettingsPalette) {
    Text("Unpair", color = sc.destructive)
}
