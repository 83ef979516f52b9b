/*
 * Builds the MLB player card from the view model's selected player stats and holds the card pieces
 * that the MLS player card also uses. PlayerCardView shows a spinner while fetching and a message
 * when nothing came back. Otherwise it lays out a header, fact lines and up to three stat grids.
 * StatGrid drops null values and hides a section with nothing left, so partial server data leaves
 * out tiles instead of showing blanks.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvilia.n5goal.M5ViewModel

/** The MLB player card: bio line and the hitting, pitching and fielding stats the server sent. */
@Composable
fun PlayerCardView(vm: M5ViewModel) {
    val p = MLBPalette(isSystemInDarkTheme())
    val player = vm.selectedPlayerStats
    CardColumn {
        // Returning the composable's Unit result ends the lambda right after the spinner is
        // emitted.
        if (vm.fetchingPlayerStats) return@CardColumn CardLoading()
        if (player == null) return@CardColumn Text("Player stats unavailable", color = p.secondary)
        CardHeader(player.fullName, listOfNotNull(player.primaryNumber?.let { "#$it" }, player.positionName ?: player.primaryPosition), p.primary, p.secondary)
        // The handedness line appears if either side is known, with "-" for the other, for example
        // "Bats R / Throws -".
        CardFacts(listOfNotNull(
            if (player.batSide != null || player.pitchHand != null) "Bats ${player.batSide ?: "-"} / Throws ${player.pitchHand ?: "-"}" else null,
            player.currentAge?.let { "Age $it" },
            listOfNotNull(player.height, player.weight?.let { "$it lb" }).joinToString(" · ").ifEmpty { null },
            listOfNotNull(player.birthCity, player.birthCountry).joinToString(", ").ifEmpty { null }?.let { "Born $it" },
            player.mlbDebutDate?.let { "Debut $it" },
        ), p.secondary)
        // Each section is composed only when its stats object is present. Inside it, each tile
        // still depends on its value being non-null.
        player.stats?.hitting?.run {
            StatGrid("Hitting", listOf("G" to gamesPlayed, "AB" to atBats, "H" to hits, "R" to runs, "HR" to homeRuns, "RBI" to rbi,
                "BB" to baseOnBalls, "SO" to strikeOuts, "SB" to stolenBases, "AVG" to avg, "OBP" to obp, "SLG" to slg, "OPS" to ops,
                "BABIP" to babip, "GO/AO" to groundOutsToAirouts), p.tile, p.primary, p.secondary)
        }
        player.stats?.pitching?.run {
            StatGrid("Pitching", listOf("G" to gamesPlayed, "GS" to gamesStarted, "W" to wins, "L" to losses, "ERA" to era, "WHIP" to whip,
                "IP" to inningsPitched, "SO" to strikeOuts, "BB" to baseOnBalls, "SV" to saves, "HLD" to holds,
                "K/9" to strikeoutsPer9Inn, "BB/9" to walksPer9Inn), p.tile, p.primary, p.secondary)
        }
        player.stats?.fielding?.run {
            StatGrid("Fielding", listOf("G" to gamesPlayed, "GS" to gamesStarted, "PO" to putOuts, "A" to assists, "E" to errors,
                "FPCT" to fieldingPercentage, "DP" to doublePlays), p.tile, p.primary, p.secondary)
        }
    }
}

/**
 * Scrolls on its own, so the card works inside a bottom sheet that has no scrolling of its own.
 */
@Composable
internal fun CardColumn(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

@Composable
internal fun CardLoading() {
    Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() }
}

@Composable
internal fun CardHeader(name: String?, tags: List<String>, primary: Color, secondary: Color) {
    Text(name.orEmpty(), color = primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    if (tags.isNotEmpty()) Text(tags.joinToString(" · "), color = secondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

@Composable
internal fun CardFacts(facts: List<String>, color: Color) {
    facts.forEach { Text(it, color = color, fontSize = 13.sp) }
}

/** A titled grid of label/value tiles; values that are null are left out, four tiles a row. */
@Composable
internal fun StatGrid(title: String, stats: List<Pair<String, Any?>>, tile: Color, primary: Color, secondary: Color) {
    // Values are shown via toString(), so numbers keep their default Kotlin formatting.
    val present = stats.mapNotNull { (k, v) -> v?.let { k to it.toString() } }
    // The early return also suppresses the title when no value is present.
    if (present.isEmpty()) return
    Text(title.uppercase(), color = secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
    // Splits tiles into rows of four; for example, 6 stats give a row of 4 and a row of 2.
    present.chunked(4).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (label, value) ->
                Column(
                    Modifier.weight(1f).background(tile, RoundedCornerShape(10.dp)).padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(value, color = primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(label, color = secondary, fontSize = 11.sp)
                }
            }
            // Pads short rows with weighted spacers so every tile keeps a quarter of the width,
            // and 2 spacers fill the row of 2.
            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
