/*
 * Renders one MLS match screen from the view model and lets the user open a player card from the
 * lineup. MLSLiveView reads the match, shows a header, win probabilities, paired stat bars, a
 * roster with an away/home switch, key events and commentary, each in an MLSCard. It skips each
 * card when its data is missing. Tapping a rostered player with an id asks the view model to fetch
 * that player and raises a local flag that shows a bottom sheet. The sheet holds MLSPlayerCard,
 * which reads the fetch state and the selected player back from the same view model.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvilia.n5goal.M5ViewModel
import com.dalvilia.n5goal.MLSMatchData
import com.dalvilia.n5goal.MLSMatchStats
import com.dalvilia.n5goal.MLSMatchTeam
import com.dalvilia.n5goal.MLSRosterPlayer
import com.dalvilia.n5goal.fetchMLSPlayer

/** Away/home stat rows: each away item with the home item of the same name; "%" is dropped for the bars. */
internal fun mlsStatRows(stats: MLSMatchStats?): List<MLSStatBarRow> {
    // Parses a stat value for bar sizing, so "55%" becomes 55.0; null, blank or non-numeric text
    // becomes 0.0 rather than failing.
    fun num(v: String?) = v?.trim()?.removeSuffix("%")?.trim()?.toDoubleOrNull() ?: 0.0
    val home = stats?.home.orEmpty()
    // Away items drive the order. An away item with no home item of the same name is dropped, and
    // home-only items never appear.
    return stats?.away.orEmpty().mapNotNull { a ->
        val h = home.firstOrNull { it.name == a.name } ?: return@mapNotNull null
        // The label prefers the away label, then the home label, then the raw name.
        MLSStatBarRow(a.value.orEmpty(), a.label ?: h.label ?: a.name.orEmpty(), h.value.orEmpty(), num(a.value), num(h.value))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MLSLiveView(vm: M5ViewModel) {
    // The palette is rebuilt on every recomposition from the current system theme, so a theme
    // switch takes effect on the next pass.
    val c = MLSPalette(isSystemInDarkTheme())
    // Both flags live only in composition. The chosen roster side is not reset when a different
    // match arrives.
    var side by remember { mutableStateOf(RosterSide.AWAY) }
    var showCard by remember { mutableStateOf(false) }
    // Prefers the dedicated MLS match and falls back to the live match when it is null.
    val match = vm.mlsMatch ?: vm.liveMatch
    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(c.bgTop, c.bgBottom)))
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With no match, a loading or not-found message replaces all cards. The return leaves only
        // the Column content, so the bottom sheet below is still evaluated.
        if (match == null) {
            Text(if (vm.fetchingMLS) "Loading match…" else "No MLS match found", color = c.secondary, modifier = Modifier.padding(24.dp))
            return@Column
        }
        MatchHeader(match, c)
        // Three label/probability pairs in away, draw, home order. A team label uses the
        // abbreviation before the full name.
        val probs = listOf(match.away?.let { it.abbr ?: it.name } to match.away?.win_prob, "Draw" to match.draw_prob, match.home?.let { it.abbr ?: it.name } to match.home?.win_prob)
        // The card appears when at least one of the three probabilities is known; the missing ones
        // show a dash.
        if (probs.any { it.second != null }) MLSCard(c) {
            Row {
                probs.forEach { (label, prob) ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(prob?.let(::pctText) ?: "—", color = c.primary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Text(label.orEmpty(), color = c.secondary, fontSize = 11.sp)
                    }
                }
            }
        }
        val rows = mlsStatRows(match.stats)
        if (rows.isNotEmpty()) MLSCard(c) {
            Caption("MATCH STATS", c)
            rows.forEach { StatBar(it, c) }
        }
        MLSCard(c) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // One chip per RosterSide value, and the selected chip decides which roster is
                // shown below.
                RosterSide.values().forEach { s -> FilterChip(selected = side == s, onClick = { side = s }, label = { Text(s.name) }) }
            }
            val roster = if (side == RosterSide.AWAY) match.roster?.away else match.roster?.home
            roster?.formation?.let { Text("Formation $it", color = c.secondary, fontSize = 13.sp) }
            // Only players whose starter flag is exactly true count as starters. A null flag puts
            // the player among the substitutes.
            val (starters, subs) = roster?.players.orEmpty().partition { it.starter == true }
            // When the list is null or empty, both partitions are empty, so only this message
            // shows and no section captions follow.
            if (roster?.players.isNullOrEmpty()) Text("No lineup yet", color = c.muted, fontSize = 13.sp)
            // Starters sort by formation place, and a missing place sorts last via Int.MAX_VALUE.
            // Substitutes keep their given order.
            listOf("STARTERS" to starters.sortedBy { it.formationPlace ?: Int.MAX_VALUE }, "SUBSTITUTES" to subs).forEach { (title, list) ->
                if (list.isNotEmpty()) Caption(title, c)
                list.forEach { pl ->
                    key(pl.id ?: pl.fullName) { RosterRow(pl, c) { pl.id?.let { vm.fetchMLSPlayer(it); showCard = true } } }
                }
            }
        }
        if (!match.keyEvents.isNullOrEmpty()) MLSCard(c) {
            Caption("KEY EVENTS", c)
            match.keyEvents.forEach { ev ->
                key(ev.id) {
                    // Links the event to a team only when the event's team id is non-null and
                    // equals that team's id, so a null id never matches a team with a null id.
                    val team = listOf(match.away, match.home).firstOrNull { ev.team?.id != null && it?.id == ev.team.id }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(ev.clock.orEmpty(), color = c.secondary, fontSize = 12.sp, modifier = Modifier.width(44.dp))
                        Column(Modifier.weight(1f)) {
                            // The heading joins type and team abbreviation, skipping nulls.
                            // Scoring events are drawn in green.
                            Text(listOfNotNull(ev.type, team?.abbr).joinToString(" · "), color = if (ev.scoring == true) c.green else c.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            ev.text?.let { Text(it, color = c.secondary, fontSize = 12.sp) }
                        }
                    }
                }
            }
        }
        if (!match.commentary.isNullOrEmpty()) MLSCard(c) {
            Caption("COMMENTARY", c)
            match.commentary.forEach { cm ->
                key(cm.id) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(cm.clock.orEmpty(), color = c.secondary, fontSize = 12.sp, modifier = Modifier.width(44.dp))
                        Text(cm.text.orEmpty(), color = c.primary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
    // The sheet sits outside the scrolling column, so it overlays the whole screen. Dismissing it
    // only clears the flag and does not touch the fetched player.
    if (showCard) {
        ModalBottomSheet(onDismissRequest = { showCard = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            MLSPlayerCard(vm)
        }
    }
}

@Composable
private fun MatchHeader(match: MLSMatchData, c: MLSPalette) {
    MLSCard(c) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MatchTeam(match.away, c, Modifier.weight(1f))
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // A missing score shows as 0 on that side.
                Text("${match.away?.score ?: 0} – ${match.home?.score ?: 0}", color = c.primary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                // State "in" shows the live marker with the clock. State "post" shows status and
                // clock, for example "FT · 90'". Any other state shows the status alone.
                if (match.state == "in") Text("● LIVE ${match.clock.orEmpty()}".trim(), color = c.liveText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                else Text(listOfNotNull(match.status, match.clock.takeIf { match.state == "post" }).joinToString(" · "), color = c.secondary, fontSize = 13.sp)
            }
            MatchTeam(match.home, c, Modifier.weight(1f))
        }
        // Venue and attendance are joined with " · ". The line is omitted when both are absent.
        listOfNotNull(match.venue, match.attendance?.let { "Attendance $it" }).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
            Text(it, color = c.muted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun MatchTeam(team: MLSMatchTeam?, c: MLSPalette, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(team?.abbr ?: "—", color = c.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(team?.name.orEmpty(), color = c.secondary, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun StatBar(row: MLSStatBarRow, c: MLSPalette) {
    // Worked example: away 6 and home 4 give a total of 10 and aShare 0.6, so the blue segment
    // takes 60% of the width. When both are 0, the bar splits evenly at 0.5.
    val total = row.aNum + row.hNum
    val aShare = if (total > 0) (row.aNum / total).toFloat() else 0.5f
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row {
            Text(row.away, color = c.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(row.label, color = c.secondary, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            Text(row.home, color = c.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(Modifier.fillMaxWidth().height(5.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Compose rejects a weight that is not positive, so a segment whose share is 0 is left
            // out instead of given weight 0.
            if (aShare > 0f) Box(Modifier.weight(aShare).height(5.dp).background(c.accent, RoundedCornerShape(3.dp)))
            if (aShare < 1f) Box(Modifier.weight(1f - aShare).height(5.dp).background(c.green, RoundedCornerShape(3.dp)))
        }
    }
}

@Composable
private fun RosterRow(pl: MLSRosterPlayer, c: MLSPalette, onClick: () -> Unit) {
    val s = pl.stats
    // Marks collect in this order: sub in, sub out, goals, assists, yellow, red. Card marks show
    // one icon whatever the count.
    val marks = listOfNotNull(
        "↑".takeIf { pl.subbedIn == true }, "↓".takeIf { pl.subbedOut == true },
        s?.totalGoals?.takeIf { it > 0 }?.let { "⚽$it" }, s?.goalAssists?.takeIf { it > 0 }?.let { "A$it" },
        s?.yellowCards?.takeIf { it > 0 }?.let { "🟨" }, s?.redCards?.takeIf { it > 0 }?.let { "🟥" },
    )
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(pl.jersey.orEmpty(), color = c.secondary, fontSize = 12.sp, modifier = Modifier.width(28.dp))
        Text(pl.fullName ?: pl.shortName.orEmpty(), color = c.primary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        if (marks.isNotEmpty()) Text(marks.joinToString(" "), color = c.secondary, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp))
        Text(pl.position.orEmpty(), color = c.muted, fontSize = 12.sp)
    }
}

@Composable
private fun MLSCard(c: MLSPalette, content: @Composable ColumnScope.() -> Unit) {
    // Shared card frame with the same rounded shape for fill and border, stacking content with 6dp
    // gaps.
    Column(
        Modifier.fillMaxWidth().background(c.card, RoundedCornerShape(16.dp)).border(1.dp, c.cardBorder, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), content = content,
    )
}

@Composable
private fun Caption(text: String, c: MLSPalette) = Text(text, color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)

/** The MLS player card: details and the General, Offensive, Defensive and Goal Keeping stats. */
@Composable
internal fun MLSPlayerCard(vm: M5ViewModel) {
    // Loading takes precedence, so a stale player stays hidden while a new fetch runs.
    val c = MLSPalette(isSystemInDarkTheme())
    val player = vm.selectedMLSPlayer
    CardColumn {
        if (vm.fetchingMLSPlayer) CardLoading()
        else if (player == null) Text("Player unavailable", color = c.secondary)
        else {
            // Falls back to first and last name joined when there is no full name.
            CardHeader(player.fullName ?: listOfNotNull(player.firstName, player.lastName).joinToString(" "),
                listOfNotNull(player.jersey?.let { "#$it" }, player.positionName ?: player.position), c.primary, c.secondary)
            CardFacts(listOfNotNull(
                player.age?.let { "Age $it" },
                listOfNotNull(player.height, player.weight?.let { "$it lb" }).joinToString(" · ").ifEmpty { null },
                player.birthPlace?.let { "Born $it" }, player.citizenship?.let { "Citizenship $it" },
            ), c.secondary)
            val stats = vm.selectedMLSPlayerStats
            // Each category maps items to label, or name, with its value. StatGrid skips a
            // category whose values are all null or that has no items.
            listOf("General" to stats?.General, "Offensive" to stats?.Offensive, "Defensive" to stats?.Defensive, "Goal Keeping" to stats?.GoalKeeping)
                .forEach { (title, cat) -> StatGrid(title, cat?.items.orEmpty().map { (it.label ?: it.name.orEmpty()) to it.value }, c.tile, c.primary, c.secondary) }
        }
    }
}
