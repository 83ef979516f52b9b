/*
 * Fills a caller's row with a "Diagnostic Log" label on the left and a page-search icon on the
 * right, both in the palette's accent color.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FindInPage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.MoreSectionDiagnosticLogRow(sc: SettingsPalette) {
    Text("Diagnostic Log", color = sc.accent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    // A weight-1 spacer takes the leftover width and pushes the icon to the end; weight needs the
    // RowScope receiver.
    Spacer(Modifier.weight(1f))
    // The description is null because the label beside it already names the row.
    Icon(Icons.Filled.FindInPage, contentDescription = null, modifier = Modifier.size(20.dp), tint = sc.accent)
}
