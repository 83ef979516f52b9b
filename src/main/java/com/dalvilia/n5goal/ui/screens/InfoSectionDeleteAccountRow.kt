/*
 * Fills a caller's row with a "Delete Account" label on the left and a trash icon on the right,
 * both in the palette's destructive color.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.InfoSectionDeleteAccountRow(sc: SettingsPalette) {
    Text("Delete Account", color = sc.destructive, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    // A weight-1 spacer takes all the leftover width, which pushes the icon to the row's end;
    // weight needs the RowScope receiver.
    Spacer(Modifier.weight(1f))
    // The description is null because the text beside it already names the row.
    Icon(Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(20.dp), tint = sc.destructive)
}
