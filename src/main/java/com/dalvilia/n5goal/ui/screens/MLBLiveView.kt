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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvilia.n5goal.M5ViewModel
import com.dalvilia.n5goal.MLBBaseRunner
import com.dalvilia.n5goal.MLBGameData
import com.dalvilia.n5goal.MLBLiveData
import com.dalvilia.n5goal.MLBPlayerInfo
import com.dalvilia.n5goal.MLBTeamInfo
import com.dalvilia.n5goal.fetchPlayerStats
import kotlin.math.roundToInt

/** A probability as a whole percent; values up to 1 are read as fractions. */
internal fun pctText(v: Double): String = "${(if (v <= 1.0) v * 100 else v).roundToInt()}%"

/** True when the top half is played: is_top first, else the half's text. */
private fun MLBLiveData.isTopHalf(): Boolean? = is_top ?: half?.lowercase()?.let { if (it.startsWith("t")) true else if (it.startsWith("b")) false else null }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MLBLiveView(
    vm: M5ViewModel,
    manualBatterId: MutableState<Int?>,
    manualTeamFlip: MutableState<Boolean>,
    showBatterPicker: MutableState<Boolean>,
) {
    val p = MLBPalette(isSystemInDarkTheme())
    var showCard by remember { mutableStateOf(false) }
    val openCard: (Int?) -> Unit = { id -> if (id != null) { vm.fetchPlayerStats(id); showCard = true } }

    // A pinned batter or a swapped team order is a manual selection (the Goal screen's collectors
    // read it); clearing both ends it.
    LaunchedEffect(vm) { snapshotFlow { manualBatterId.value != null || manualTeamFlip.value }.collect { vm.manualMLBSelection = it } }

    val game = vm.mlbGame ?: vm.liveMLBGame
    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(p.bgTop, p.bgBottom)))
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (game == null) {
            Text(if (vm.fetchingMLB) "Loading game…" else "No MLB game found", color = p.secondary, modifier = Modifier.padding(24.dp))
            return@Column
        }
        ScoreCard(game, p)
        val live = game.live
        val pinned = manualBatterId.value?.let { id -> listOfNotNull(game.away, game.home).flatMap { it.players.orEmpty() }.firstOrNull { it.id == id } }
        val batter = pinned?.let { BatterSnapshot(it.fullName, it.kalshi_hit_prob, it.kalshi_hit_threshold, it.kalshi_hit_market != null) }
            ?: live?.batter?.let { BatterSnapshot(it.fullName, it.kalshi_hit_prob, it.kalshi_hit_threshold, it.kalshi_hit_market != null) }
        if (live != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LiveCard(p, Modifier.weight(1f)) { CountBlock(live, p) }
                LiveCard(p, Modifier.weight(1f)) { BasesBlock(live, p, openCard) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            LiveCard(p, Modifier.weight(1f).clickable { openCard(pinned?.id ?: live?.batter?.id) }) {
                Caption(if (pinned != null) "PINNED BATTER" else "AT BAT", p)
                Text(batter?.fullName ?: "—", color = p.primary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                batter?.prob?.let { Text("Hit ${pctText(it)}", color = p.green, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                batter?.threshold?.let { Text("Threshold $it", color = p.secondary, fontSize = 13.sp) }
                if (batter != null) Text(if (batter.hasTicker) "Kalshi market" else "No market", color = if (batter.hasTicker) p.accent else p.muted, fontSize = 12.sp)
            }
            live?.pitcher?.let { pitcher ->
                LiveCard(p, Modifier.weight(1f).clickable { openCard(pitcher.id) }) {
                    Caption("PITCHING", p)
                    Text(pitcher.fullName ?: "—", color = p.primary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(listOfNotNull(pitcher.era?.let { "ERA %.2f".format(it) }, pitcher.whip?.let { "WHIP %.2f".format(it) }).joinToString(" · "), color = p.secondary, fontSize = 13.sp)
                    Text(listOfNotNull(pitcher.k9?.let { "K/9 %.1f".format(it) }, pitcher.bb9?.let { "BB/9 %.1f".format(it) }).joinToString(" · "), color = p.muted, fontSize = 12.sp)
                }
            }
        }
        OutlinedButton(onClick = { showBatterPicker.value = true }) { Text("Batter") }
    }

    if (showBatterPicker.value && game != null) {
        ModalBottomSheet(onDismissRequest = { showBatterPicker.value = false }) {
            BatterPicker(game, manualBatterId, manualTeamFlip, showBatterPicker) { id -> showBatterPicker.value = false; openCard(id) }
        }
    }
    if (showCard) {
        val content = remember(vm) { PlayerCardSheetContent(vm) }
        ModalBottomSheet(onDismissRequest = { showCard = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            with(content) { Content() }
        }
    }
}

@Composable
private fun ScoreCard(game: MLBGameData, p: MLBPalette) {
    val live = game.live
    LiveCard(p, Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TeamScore(game.away, p, Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.weight(1f)) {
                if (live != null) {
                    val top = live.isTopHalf()
                    val half = live.half ?: top?.let { if (it) "Top" else "Bottom" }
                    Text(listOfNotNull(top?.let { if (it) "▲" else "▼" }, half, live.inning).joinToString(" "), color = p.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(game.detailedState ?: game.status ?: "", color = if (live != null) p.red else p.secondary, fontSize = 12.sp)
            }
            TeamScore(game.home, p, Modifier.weight(1f))
        }
    }
}

@Composable
private fun TeamScore(team: MLBTeamInfo?, p: MLBPalette, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(team?.name ?: "—", color = p.secondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text("${team?.score ?: 0}", color = p.primary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        team?.win_prob?.let { Text("Win ${pctText(it)}", color = p.muted, fontSize = 11.sp) }
    }
}

@Composable
private fun CountBlock(live: MLBLiveData, p: MLBPalette) {
    val b = live.balls ?: 0
    val s = live.strikes ?: 0
    val o = live.outs ?: 0
    Caption("COUNT", p)
    Text("$b-$s · $o out${if (o == 1) "" else "s"}", color = p.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    CountDots("B", b, 3, p.green, p)
    CountDots("S", s, 2, p.amber, p)
    CountDots("O", o, 2, p.red, p)
}

@Composable
private fun CountDots(label: String, n: Int, max: Int, color: Color, p: MLBPalette) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = p.secondary, fontSize = 12.sp, modifier = Modifier.width(14.dp))
        repeat(max) { Box(Modifier.size(10.dp).background(if (it < n) color else p.tile, CircleShape)) }
    }
}

@Composable
private fun BasesBlock(live: MLBLiveData, p: MLBPalette, openCard: (Int?) -> Unit) {
    val runners = listOf("1B" to live.bases?.first, "2B" to live.bases?.second, "3B" to live.bases?.third)
    Caption("BASES", p)
    Box(Modifier.size(64.dp).padding(4.dp)) {
        listOf(Alignment.CenterEnd to runners[0].second, Alignment.TopCenter to runners[1].second, Alignment.CenterStart to runners[2].second).forEach { (at, runner) ->
            Box(Modifier.align(at).size(18.dp).rotate(45f).background(if (runner != null) p.amber else p.tile).border(1.dp, p.cardBorder))
        }
    }
    val onBase = runners.filter { it.second != null }
    if (onBase.isEmpty()) Text("Bases empty", color = p.muted, fontSize = 12.sp)
    onBase.forEach { (base, runner) -> RunnerRow(base, runner!!, p, openCard) }
}

@Composable
private fun RunnerRow(base: String, runner: MLBBaseRunner, p: MLBPalette, openCard: (Int?) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { openCard(runner.id) }, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(base, color = p.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(runner.fullName ?: "—", color = p.primary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        runner.sprint_speed?.let { Text("%.1f ft/s".format(it), color = p.secondary, fontSize = 12.sp) }
    }
}

@Composable
private fun LiveCard(p: MLBPalette, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.background(p.card, RoundedCornerShape(16.dp)).border(1.dp, p.cardBorder, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), content = content,
    )
}

@Composable
private fun Caption(text: String, p: MLBPalette) = Text(text, color = p.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)

/** The batter picker: Auto, then each team's batters, the batting team first unless flipped. */
@Composable
private fun BatterPicker(
    game: MLBGameData,
    manualBatterId: MutableState<Int?>,
    manualTeamFlip: MutableState<Boolean>,
    showBatterPicker: MutableState<Boolean>,
    onInfo: (Int?) -> Unit,
) {
    val homeBats = game.live?.isTopHalf() == false
    val teams = listOfNotNull(game.away, game.home).let { if (homeBats != manualTeamFlip.value) it.reversed() else it }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Choose batter", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        TextButton(onClick = { manualTeamFlip.value = !manualTeamFlip.value }) { Text("Swap teams") }
    }
    LazyColumn(Modifier.fillMaxWidth()) {
        item(key = "auto") { GoalScreenAutoRowItem(manualBatterId, showBatterPicker) }
        teams.forEachIndexed { t, team ->
            item(key = "team$t") { GoalScreenTeamHeaderItem(team) }
            val list = team.players.orEmpty().sortedWith(PlayerNameComparator())
            val row = PlayerItemContent(list, manualBatterId, showBatterPicker)
            val keyOf = GoalScreenItemKey({ "p$t-${(it as MLBPlayerInfo).id ?: it.fullName}" }, list)
            items(list.size, key = { keyOf(it) ?: it }, contentType = GoalScreenItemContentType(GoalScreenDefaultContentType, list)) { i ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { row(this@items, i) }
                    IconButton(onClick = { onInfo(list[i].id) }) { Icon(Icons.Outlined.Info, contentDescription = "Player card", tint = Color.Gray) }
                }
            }
        }
        item(key = "end") { Spacer(Modifier.size(24.dp)) }
    }
}
