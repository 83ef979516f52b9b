/*
 * Lays out a sign-out row's contents using the palette's destructive color, inside a row the
 * caller supplies and owns.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SignOutItem(
    private val sc: SettingsPalette,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Entering the RowScope is what makes Modifier.weight available to the spacer below.
        with(scope) {
            Text("Sign Out", color = sc.destructive, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Weight 1f absorbs all leftover width, pushing the icon to the row's trailing edge.
            Spacer(Modifier.weight(1f))
            // The null content description hides the icon from accessibility services, leaving the
            // label to carry the meaning.
            Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(20.dp), sc.destructive)
        }
    }
}
