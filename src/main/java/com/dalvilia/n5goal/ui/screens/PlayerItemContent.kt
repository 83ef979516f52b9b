/*
 * Renders one row of a lazy batter list: invoke reads the player at the given index, and tapping
 * the row runs a BatterClickAction built from that player and the two caller-owned states for the
 * manual batter and picker visibility. The row shows name, jersey, position, a rounded hit
 * probability and a check mark. Because the check mark reads manualBatterId during composition,
 * any change to that shared state recomposes every visible row that read it.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvilia.n5goal.MLBPlayerInfo
import kotlin.math.roundToInt

class PlayerItemContent(
    private val items: List<MLBPlayerInfo>,
    private val manualBatterId: MutableState<Int?>,
    private val showBatterPicker: MutableState<Boolean>
) {

    /**
     * index must lie within items' bounds or the lookup throws; the scope parameter is not used.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        val batterId = info.id
        // Click handler is kept across recompositions for the same player
        val onClick = remember(info) {
            BatterClickAction(
                info = info,
                manualBatterId = manualBatterId,
                showBatterPicker = showBatterPicker
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null name renders as an empty text instead of removing the slot, so the row layout
            // stays the same.
            Text(
                text = info.fullName ?: "",
                color = MaterialTheme.colorScheme.onSurface
            )
            val jersey = info.jersey
            // Jersey and position are left out when null or empty, so no lone "#" or blank gray
            // label appears.
            if (!jersey.isNullOrEmpty()) {
                Text(
                    text = "#$jersey",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
            val position = info.position
            if (!position.isNullOrEmpty()) {
                Text(
                    text = position,
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // The weighted spacer takes up the leftover width, pushing the probability and check
            // mark to the row's end.
            Spacer(modifier = Modifier.weight(1f))
            // The probability is rounded to a whole number, so 37.5 shows as 38%, and nothing is
            // shown when it is null.
            info.kalshi_hit_prob?.let { prob ->
                Text(
                    text = "${prob.roundToInt()}%",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // A player with a null id never shows the check, even while no batter is chosen and
            // manualBatterId is also null.
            if (batterId != null && manualBatterId.value == batterId) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
