/*
 * Fills a caller's row with a "Version" title and the given version string, set to the right in
 * gray.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.InfoSectionVersionRow(sc: SettingsPalette, appVersion: String) {
    Text("Version", color = sc.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    // Takes all the free width, so the version text sits at the row's end.
    Spacer(Modifier.weight(1f))
    Text(appVersion, color = sc.valueGray, fontSize = 15.sp)
}
