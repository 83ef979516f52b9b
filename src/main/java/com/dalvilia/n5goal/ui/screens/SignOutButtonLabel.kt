/*
 * Gives the "Sign Out" label in the destructive color, used as the sign-out button's content.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SignOutButtonLabel(sc: SettingsPalette) {
    Text("Sign Out", color = sc.destructive)
}
