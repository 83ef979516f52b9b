/*
 * Builds the Games tab. It merges the view model's games with its schedule games, measures each
 * game's distance from the device's last known location, and filters the games by country, city
 * and radius. It pins the nearest live game within 2 km as the attended one and groups the rest by
 * kickoff day. GamesScreen recomputes these values on each composition and publishes them into
 * MutableState holders in a SideEffect; gamesScreenLazyList reads those holders to emit the
 * LazyColumn items. activeSheet drives the filter sheets and detail drives the game dialog. One
 * LaunchedEffect refreshes the time and location every 30 s, and another fetches the chosen
 * league's data when it is missing.
 */
package com.dalvilia.n5goal.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dalvilia.n5goal.GameKickoffComparator
import com.dalvilia.n5goal.GameModel
import com.dalvilia.n5goal.M5ViewModel
import com.dalvilia.n5goal.espnLeaguePaths
import com.dalvilia.n5goal.fetchGames
import com.dalvilia.n5goal.fetchSchedule
import com.dalvilia.n5goal.ui.theme.colorFromHex
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** A live game this close to the device counts as the one being attended. */
private const val ATTENDING_METERS = 2_000.0

/** Same game: same id, or the same teams with kickoffs less than three hours apart. */
private fun sameGame(a: GameModel, b: GameModel): Boolean {
    // Matching ids settle it at once. Otherwise both kickoffs are needed, so a game without a
    // kickoff only matches by id.
    if (a.id == b.id) return true
    val ka = a.kickoffDate?.time ?: return false
    val kb = b.kickoffDate?.time ?: return false
    // The window is 3 × 3,600,000 = 10,800,000 ms and the test is strict. With the same teams,
    // kickoffs 2.5 h apart count as the same game, while exactly 3 h apart do not. Team names are
    // compared exactly, so swapped home and away sides never match.
    return a.homeTeam == b.homeTeam && a.awayTeam == b.awayTeam && kotlin.math.abs(ka - kb) < 3 * 3_600_000L
}

/** The Games tab's league: the one its League filter chose, else the goal targets' league. */
internal val M5ViewModel.gamesLeague get() = scheduleLeagueActive.ifBlank { currentLeague }

/** vm.games merged with vm.scheduleGames (each game once); the schedule fills coordinates, country and probabilities. */
internal fun mergedGames(vm: M5ViewModel): List<GameModel> {
    // s is the schedule entry for the same game and supplies probabilities. place falls back to
    // any schedule game at the same venue, but it only supplies location fields.
    val espn = vm.games.map { g ->
        val s = vm.scheduleGames.firstOrNull { sameGame(g, it) }
        // The non-empty venue check keeps two blank venues from pairing up, and a lat value is
        // required so the fallback has coordinates to give.
        val place = s ?: vm.scheduleGames.firstOrNull { it.lat != null && it.venue.isNotEmpty() && it.venue == g.venue }
        // The game's own values always win; the schedule only fills null coordinates and
        // probabilities and an empty country.
        g.copy(lat = g.lat ?: place?.lat, lon = g.lon ?: place?.lon, country = g.country.ifEmpty { place?.country.orEmpty() },
            homeProb = g.homeProb ?: s?.homeProb, awayProb = g.awayProb ?: s?.awayProb, drawProb = g.drawProb ?: s?.drawProb)
    }
    // Schedule games that match no merged game are appended, and the whole list is then sorted by
    // kickoff. copy keeps ids, so sameGame still recognises the merged copies. Each step scans the
    // other list, so the cost grows with games × schedule entries.
    return (espn + vm.scheduleGames.filter { s -> espn.none { sameGame(it, s) } }).sortedWith(GameKickoffComparator())
}

internal fun dayGroups(list: List<GameModel>, now: Long): List<DayGroup> {
    // The keys use the device's default time zone. Locale.US keeps the digits plain, so the keys
    // sort as text in date order.
    val key = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // day(offset) shifts now by whole days through Calendar, which rolls across month and year
    // ends, and formats the result as a key.
    fun day(offset: Int) = key.format(Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_YEAR, offset) }.time)
    val names = mapOf(day(-1) to "Yesterday", day(0) to "Today", day(1) to "Tomorrow")
    // Games without a kickoff fall into the group with key "".
    return list.groupBy { g -> g.kickoffDate?.let { key.format(it) } ?: "" }.entries
        .sortedWith(compareBy({ it.key.isEmpty() }, { it.key })).map { (id, matches) ->
            val d = matches.first().kickoffDate
            // Undated groups read "Date TBD". Yesterday, today and tomorrow get fixed words; any
            // other day gets its weekday name in the device locale.
            val label = if (d == null) "Date TBD" else names[id] ?: SimpleDateFormat("EEEE", Locale.getDefault()).format(d)
            // The empty key becomes "tbd" so the list key "day-tbd" stays readable. An undated
            // group gets an empty date, which the day header then leaves out.
            DayGroup(id.ifEmpty { "tbd" }, label, d?.let { SimpleDateFormat("MMM d", Locale.getDefault()).format(it) }.orEmpty(), matches)
        }
}

/** The freshest last known location of any provider, or null without a location permission. */
private fun lastLocation(context: Context): Location? {
    // Either the fine or the coarse permission is enough.
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    val lm = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    if (!granted || lm == null) return null
    // getProviders(false) includes disabled providers, and the newest fix by time wins, however
    // old it is. A SecurityException gives null, the same as having no permission.
    return try { lm.getProviders(false).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time } } catch (e: SecurityException) { null }
}

private fun openMap(context: Context, g: GameModel) {
    // The game's mapQuery is handed to any app that handles geo: URIs. If starting it throws, for
    // example because no such app is installed, the tap does nothing.
    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${g.mapQuery}"))) } catch (e: Exception) { }
}

private fun distanceText(m: Double, unitFactor: Double, unit: String): String {
    // unitFactor is metres per unit.
    val v = m / unitFactor
    // Below 10 units one decimal is shown: 4,200 m in km reads "4.2 km". From 10 up the value is
    // rounded: 15,500 m reads "16 km".
    return if (v < 10) String.format(Locale.getDefault(), "%.1f %s", v, unit) else "${v.roundToInt()} $unit"
}

private fun percent(p: Double?) = p?.let(::pctText)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GamesScreen(vm: M5ViewModel) {
    val context = LocalContext.current
    val dark = isSystemInDarkTheme()
    // The palette is rebuilt only when dark mode changes.
    val gc = remember(dark) { GamesPalette(dark) }
    // These four country codes get miles and all others get kilometres. The choice is remembered
    // while the screen stays composed.
    val distanceUnit = remember { if (Locale.getDefault().country in setOf("US", "GB", "LR", "MM")) "mi" else "km" }
    val unitFactor = if (distanceUnit == "mi") 1609.344 else 1000.0
    // The slider runs from 25 to 500 units in steps of 25; 500 means no distance limit.
    val radiusStep = 25f
    val maxRadius = 500f
    val filteredCount = remember { mutableStateOf(0) }
    val activeSheet = remember { mutableStateOf<FilterKind?>(null) }
    val fCountry = remember { mutableStateOf<String?>(null) }
    val fCity = remember { mutableStateOf<String?>(null) }
    val showInfo = remember { mutableStateOf(false) }
    // The draft follows the thumb while dragging. maxDistance changes only on release, so
    // filtering reruns once per drag.
    val maxDistanceDraft = remember { mutableStateOf(maxRadius) }
    val maxDistance = remember { mutableStateOf(maxRadius) }
    val liveGame = remember { mutableStateOf<GameModel?>(null) }
    val showAttendingDetail = remember { mutableStateOf(false) }
    // nowTick drives the "min since kickoff" text and the Yesterday/Today/Tomorrow labels.
    val nowTick = remember { mutableStateOf(System.currentTimeMillis()) }
    val distMeters = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    val pinned = remember { mutableStateOf<GameModel?>(null) }
    val loading = remember { mutableStateOf(false) }
    val days = remember { mutableStateOf<List<DayGroup>>(emptyList()) }
    val detail = remember { mutableStateOf<GameModel?>(null) }
    val location = remember { mutableStateOf<Location?>(null) }

    // The loop runs until GamesScreen leaves composition. Reading the location on each pass means
    // a permission granted later is picked up within 30 s.
    LaunchedEffect(Unit) {
        while (true) {
            nowTick.value = System.currentTimeMillis()
            location.value = lastLocation(context)
            delay(30_000)
        }
    }
    // This reruns whenever the league changes. Each fetch starts only if none is already running
    // and nothing for that league is loaded yet, so returning to a loaded league fetches nothing.
    LaunchedEffect(vm.gamesLeague) {
        val league = vm.gamesLeague
        if (!vm.fetchingGames && vm.games.none { it.league == league }) vm.fetchGames(league)
        if (!vm.fetchingSchedule && vm.scheduleGames.none { it.league == league }) vm.fetchSchedule(league)
    }

    // These values are recomputed on every recomposition of GamesScreen.
    val all = mergedGames(vm)
    val loc = location.value
    // Games without coordinates get no entry, and distances are in metres. With no location the
    // map stays empty and every distance is hidden.
    val dm = if (loc == null) emptyMap() else all.filter { it.lat != null && it.lon != null }.associate { g ->
        val r = FloatArray(1)
        // The filter above ensures lat and lon are present, and distanceBetween writes the
        // distance into r[0].
        Location.distanceBetween(loc.latitude, loc.longitude, g.lat!!, g.lon!!, r)
        g.id to r[0].toDouble()
    }
    // null means no radius limit, which happens with no location or with the slider at 500. For
    // example, 50 on a km device gives 50,000 m.
    val maxMeters = if (loc == null || maxDistance.value >= maxRadius) null else maxDistance.value * unitFactor
    // byCountry is kept on its own because the City sheet lists its cities from it.
    val byCountry = all.filter { fCountry.value == null || it.country == fCountry.value }
    val filtered = byCountry.filter { fCity.value == null || it.city == fCity.value }
        .filter { g -> maxMeters == null || (dm[g.id]?.let { it <= maxMeters } ?: true) }
    // The attended game is any live game within 2,000 m, and the nearest one wins. It is taken
    // from all rather than filtered, so the filters cannot hide it. The first filter ensures
    // getValue finds an entry.
    val attending = all.filter { it.isLiveNow && (dm[it.id] ?: Double.MAX_VALUE) <= ATTENDING_METERS }.minByOrNull { dm.getValue(it.id) }
    // The attended game is removed from the day lists so it is not shown twice.
    val groups = dayGroups(filtered.filter { it.id != attending?.id }, nowTick.value)
    val fetching = vm.fetchingGames || vm.fetchingSchedule
    // This runs after composition succeeds. The LazyColumn items read these holders, so the writes
    // make them recompose with the new values.
    SideEffect {
        filteredCount.value = filtered.size
        distMeters.value = dm
        pinned.value = attending
        loading.value = fetching
        days.value = groups
    }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(gc.bgTop, gc.bgBottom)))) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            content = GamesListContent(
                loc != null, gc, vm, filteredCount, activeSheet, fCountry, fCity,
                showInfo, maxDistanceDraft, maxDistance, radiusStep, maxRadius, distanceUnit,
                liveGame, showAttendingDetail, nowTick, distMeters, pinned,
                context, loading, unitFactor, days, detail
            )
        )
    }

    // The sheet shows while activeSheet is set and closes when it goes back to null.
    activeSheet.value?.let { kind ->
        val options = when (kind) {
            // League options come from espnLeaguePaths' keys, each counted among the merged games.
            FilterKind.LEAGUE -> espnLeaguePaths.keys.map { l -> FilterOption(l, l.uppercase(Locale.ROOT), all.count { it.league == l }) }
            // Blank countries are dropped, and toSortedMap orders the options alphabetically with
            // their counts.
            FilterKind.COUNTRY -> all.map { it.country }.filter { it.isNotBlank() }.groupingBy { it }.eachCount().toSortedMap().map { FilterOption(it.key, it.key, it.value) }
            // Built from byCountry, so only cities in the chosen country are offered.
            FilterKind.CITY -> byCountry.map { it.city }.filter { it.isNotBlank() }.groupingBy { it }.eachCount().toSortedMap().map { FilterOption(it.key, it.key, it.value) }
        }
        // current marks the selected row; null means All for country and city.
        val current = when (kind) { FilterKind.LEAGUE -> vm.gamesLeague; FilterKind.COUNTRY -> fCountry.value; FilterKind.CITY -> fCity.value }
        fun choose(value: String?) {
            when (kind) {
                // null or the current league is ignored. A new league changes gamesLeague, which
                // reruns the fetch effect, and it clears country and city because they may not
                // exist in the new league.
                FilterKind.LEAGUE -> if (value != null && value != vm.gamesLeague) { vm.scheduleLeagueActive = value; fCountry.value = null; fCity.value = null }
                // A new country clears the city, since the old city may lie elsewhere.
                FilterKind.COUNTRY -> { fCountry.value = value; fCity.value = null }
                FilterKind.CITY -> fCity.value = value
            }
            // Any choice closes the sheet.
            activeSheet.value = null
        }
        ModalBottomSheet(onDismissRequest = { activeSheet.value = null }, containerColor = gc.bgTop) {
            Text("Choose ${kind.name.lowercase(Locale.ROOT)}", color = gc.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp))
            LazyColumn(Modifier.padding(bottom = 24.dp)) {
                // Only country and city get an All row, because a league is always chosen. The All
                // row is selected when no filter is set.
                if (kind != FilterKind.LEAGUE) item { GamesFilterOptionRow(gc, FilterOption("", "All", all.size), current == null) { choose(null) } }
                // The option values are map keys, so the item keys are unique.
                items(options, key = { it.value }) { o -> GamesFilterOptionRow(gc, o, o.value == current) { choose(o.value) } }
            }
        }
    }

    // The dialog shows while detail holds a game; tapping a row sets it, and both Close and
    // dismissing clear it.
    detail.value?.let { g ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TextButton(onClick = { openMap(context, g) }) { Text("Open map") } },
            dismissButton = { TextButton(onClick = { detail.value = null }) { Text("Close") } },
            title = { Text("${g.awayTeam} @ ${g.homeTeam}") },
            text = { GamesGameFacts(gc, g, distMeters.value[g.id], unitFactor, distanceUnit) { openMap(context, g) } }
        )
    }
}

/**
 * Items go in this order: header, filter pills, the slider (only with a location), then loading or
 * no-results, the pinned attended game, and the day headers with their rows.
 */
internal fun gamesScreenLazyList(hasLocation: Boolean, palette: GamesPalette, model: M5ViewModel, filteredCount: MutableState<Int>, activeSheet: MutableState<FilterKind?>, fCountry: MutableState<String?>, fCity: MutableState<String?>, showInfo: MutableState<Boolean>, maxDistanceDraft: MutableState<Float>, maxDistance: MutableState<Float>, radiusStep: Float, maxRadius: Float, distanceUnit: String, liveGame: MutableState<GameModel?>, showAttendingDetail: MutableState<Boolean>, nowTick: MutableState<Long>, distMeters: MutableState<Map<String, Double>>, pinned: MutableState<GameModel?>, context: Context, loading: MutableState<Boolean>, unitFactor: Double, days: MutableState<List<DayGroup>>, detail: MutableState<GameModel?>, scope: LazyListScope) {
    val header = GamesHeaderItem(palette, model, filteredCount)
    scope.item(key = "header") { with(header) { Content() } }
    val pills = GamesFilterPillsItem(model, palette, activeSheet, fCountry, fCity, showInfo)
    scope.item(key = "pills") { with(pills) { Content() } }
    if (hasLocation) {
        val slider = GamesDistanceSliderItem(radiusStep, maxRadius, palette, distanceUnit, maxDistanceDraft, maxDistance)
        scope.item(key = "slider") { with(slider) { Content() } }
    }
    // Loading takes precedence: the no-results item shows only once fetching has finished and the
    // filtered count is zero.
    if (loading.value) scope.item(key = "loading") { with(GamesLoadingItem(palette)) { Content() } }
    else if (filteredCount.value == 0) {
        val none = GamesNoResultsItem(palette, fCity, fCountry)
        scope.item(key = "none") { with(none) { Content() } }
    }
    pinned.value?.let { g ->
        val item = GamesPinnedAttendingItem(g, palette, liveGame, showAttendingDetail, context, nowTick, unitFactor, distanceUnit, distMeters)
        // The key carries the game id so it cannot clash with the game's own row key.
        scope.item(key = "pinned-${g.id}") { with(item) { Content() } }
    }
    days.value.forEach { day ->
        scope.item(key = "day-${day.id}") {
            // The label shows alone when there is no date or it equals the date; otherwise it
            // reads "label · date".
            Text(if (day.date.isEmpty() || day.label == day.date) day.label else "${day.label} · ${day.date}", color = palette.muted, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 22.dp, end = 22.dp, top = 18.dp, bottom = 6.dp))
        }
        // Game ids serve as keys, so they must be unique across the whole list, as LazyColumn
        // requires. Tapping a row opens the detail dialog.
        scope.items(day.matches, key = { it.id }) { g ->
            GamesGameRow(palette, model.espnTeamColors, g, distMeters.value[g.id], unitFactor, distanceUnit) { detail.value = g }
        }
    }
}

@Composable
private fun GamesFilterOptionRow(gc: GamesPalette, o: FilterOption, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 22.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(o.label, color = if (selected) gc.accent else gc.primary, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f))
        Text("${o.count}", color = gc.muted, fontSize = 13.sp)
    }
}

/**
 * Clipping before background and border gives the fill and the outline the same rounded shape.
 */
private fun Modifier.gamesCard(gc: GamesPalette, border: Color = gc.cardBorder) =
    clip(RoundedCornerShape(16.dp)).background(gc.cardFill).border(1.dp, border, RoundedCornerShape(16.dp))

@Composable
private fun GamesTeamLine(gc: GamesPalette, colors: Map<String, String>, name: String, short: String, record: String, chance: Int?, prob: Double?, score: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // The team colour is looked up by full name, then by abbreviation, and falls back to gray.
        val hex = colors[name] ?: colors[short]
        Box(Modifier.size(10.dp).clip(CircleShape).background(hex?.let { colorFromHex(it) } ?: gc.valueGray))
        Spacer(Modifier.width(8.dp))
        Text(name, color = gc.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        if (record.isNotBlank()) Text(record, color = gc.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp))
        (chance?.let { "$it%" } ?: percent(prob))?.let { Text(it, color = gc.accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 6.dp)) }
        if (!score.isNullOrBlank()) Text(score, color = gc.primary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Upcoming games, or games with a blank status, show their local kickoff time instead.
 */
private fun statusText(g: GameModel) = if (g.isUpcoming || g.status.isBlank()) g.localTime else g.status

@Composable
private fun GamesGameRow(gc: GamesPalette, colors: Map<String, String>, g: GameModel, meters: Double?, unitFactor: Double, unit: String, onClick: () -> Unit) {
    Column(Modifier.padding(horizontal = 22.dp, vertical = 5.dp).fillMaxWidth().gamesCard(gc).clickable(onClick = onClick).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (g.isLiveNow) Text("LIVE  ", color = gc.live, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(statusText(g), color = if (g.isLiveNow) gc.live else gc.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            meters?.let { Text(distanceText(it, unitFactor, unit), color = gc.valueGray, fontSize = 12.sp) }
        }
        // Upcoming games hide scores.
        val scores = !g.isUpcoming
        GamesTeamLine(gc, colors, g.awayTeam, g.awayAbbr, g.awayRecord, g.awayPolyChance, g.awayProb, g.awayScore.takeIf { scores })
        GamesTeamLine(gc, colors, g.homeTeam, g.homeAbbr, g.homeRecord, g.homePolyChance, g.homeProb, g.homeScore.takeIf { scores })
        val place = listOf(g.venue, g.city).filter { it.isNotBlank() }.joinToString(" · ")
        val draw = percent(g.drawProb)?.let { "Draw $it" }
        // The line joins venue · city with the draw probability and is left out when both are
        // empty.
        listOfNotNull(place.ifBlank { null }, draw).joinToString("  ·  ").takeIf { it.isNotBlank() }?.let { Text(it, color = gc.muted, fontSize = 12.sp) }
    }
}

@Composable
private fun GamesGameFacts(gc: GamesPalette, g: GameModel, meters: Double?, unitFactor: Double, unit: String, onVenue: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${g.awayTeam} ${g.awayScore}  –  ${g.homeScore} ${g.homeTeam}".trim(), color = gc.primary, fontWeight = FontWeight.SemiBold)
        // distinct drops the status when it equals the local time.
        Text(listOf(g.localTime, g.status).filter { it.isNotBlank() }.distinct().joinToString(" · "), color = gc.muted)
        // The venue, or the home team when the venue is blank, opens the map on tap.
        Text(g.venue.ifBlank { g.homeTeam }, color = gc.accent, modifier = Modifier.clickable(onClick = onVenue))
        listOf(g.city, g.country).filter { it.isNotBlank() }.joinToString(", ").takeIf { it.isNotBlank() }?.let { Text(it, color = gc.muted) }
        meters?.let { Text("${distanceText(it, unitFactor, unit)} away", color = gc.muted) }
        // Records show when either team has one; it[0] is away and it[1] is home.
        listOf(g.awayRecord, g.homeRecord).takeIf { r -> r.any { it.isNotBlank() } }?.let { Text("Records: ${it[0]} / ${it[1]}", color = gc.muted) }
        val chances = listOfNotNull(g.awayPolyChance?.let { "${g.awayTeam} $it%" }, g.homePolyChance?.let { "${g.homeTeam} $it%" })
        if (chances.isNotEmpty()) Text("Polymarket: ${chances.joinToString(" · ")}", color = gc.muted)
        val probs = listOfNotNull(percent(g.awayProb)?.let { "${g.awayTeam} $it" }, percent(g.drawProb)?.let { "Draw $it" }, percent(g.homeProb)?.let { "${g.homeTeam} $it" })
        if (probs.isNotEmpty()) Text("Win probability: ${probs.joinToString(" · ")}", color = gc.muted)
    }
}

@Composable
internal fun GamesScreenHeaderView(gc: GamesPalette, vm: M5ViewModel, filteredCount: MutableState<Int>) {
    Column(Modifier.padding(start = 22.dp, end = 22.dp, top = 18.dp, bottom = 6.dp)) {
        Text("Games", color = gc.primary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        val n = filteredCount.value
        // "1 game" stays singular, and a blank league is dropped from the line.
        Text(listOf(if (n == 1) "1 game" else "$n games", vm.gamesLeague.uppercase(Locale.ROOT)).filter { it.isNotBlank() }.joinToString(" · "),
            color = gc.muted, fontSize = 14.sp)
        vm.scheduleSeason?.let { s ->
            val left = s.remaining?.let { r -> s.total?.let { "$r of $it games left" } ?: "$r games left" }
            // The span shows only when both the first and last values exist.
            val span = if (s.first != null && s.last != null) "${s.first} – ${s.last}" else null
            listOfNotNull(left, span).joinToString(" · ").takeIf { it.isNotBlank() }?.let { Text("Season: $it", color = gc.valueGray, fontSize = 12.sp) }
        }
    }
}

@Composable
internal fun GamesScreenFilterPillsRow(vm: M5ViewModel, gc: GamesPalette, activeSheet: MutableState<FilterKind?>, fCountry: MutableState<String?>, fCity: MutableState<String?>, showInfo: MutableState<Boolean>) {
    @Composable
    fun Pill(text: String, on: Boolean, onClick: () -> Unit) {
        Text(text, color = if (on) Color.White else gc.pillText, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(end = 8.dp).clip(RoundedCornerShape(50)).background(if (on) gc.accent else gc.cardFill)
                .border(1.dp, gc.cardBorder, RoundedCornerShape(50)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp))
    }
    Column(Modifier.padding(horizontal = 22.dp, vertical = 6.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // The league pill is never highlighted, because a league is always set.
            Pill("League: ${vm.gamesLeague.uppercase(Locale.ROOT).ifBlank { "—" }}", false) { activeSheet.value = FilterKind.LEAGUE }
            Pill("Country: ${fCountry.value ?: "All"}", fCountry.value != null) { activeSheet.value = FilterKind.COUNTRY }
            Pill("City: ${fCity.value ?: "All"}", fCity.value != null) { activeSheet.value = FilterKind.CITY }
            Pill("ⓘ", showInfo.value) { showInfo.value = !showInfo.value }
        }
        if (showInfo.value) {
            // An empty city list becomes null, so its sentence is left out.
            val cities = vm.scheduleCities.joinToString(", ").ifBlank { null }
            Text(listOfNotNull("Scores from ESPN, chances from Polymarket.", cities?.let { "Schedule cities: $it" }).joinToString(" "),
                color = gc.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
internal fun GamesScreenDistanceSliderView(radiusStep: Float, maxRadius: Float, gc: GamesPalette, distanceUnit: String, maxDistanceDraft: MutableState<Float>, maxDistance: MutableState<Float>) {
    Column(Modifier.padding(horizontal = 22.dp, vertical = 4.dp)) {
        Row {
            Text("Distance", color = gc.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
            val v = maxDistanceDraft.value
            // At the maximum it reads "Any distance", matching the unlimited radius in
            // GamesScreen.
            Text(if (v >= maxRadius) "Any distance" else "Within ${v.roundToInt()} $distanceUnit", color = gc.accent, fontSize = 13.sp)
        }
        Slider(
            value = maxDistanceDraft.value,
            onValueChange = { maxDistanceDraft.value = it },
            onValueChangeFinished = { maxDistance.value = maxDistanceDraft.value },
            valueRange = radiusStep..maxRadius,
            steps = ((maxRadius - radiusStep) / radiusStep).toInt() - 1,
            colors = SliderDefaults.colors(thumbColor = gc.accent, activeTrackColor = gc.accent)
        )
    }
}

@Composable
internal fun GamesScreenLoadingView(gc: GamesPalette) {
    Row(Modifier.fillMaxWidth().padding(22.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = gc.accent, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text("Loading games…", color = gc.muted, fontSize = 14.sp)
    }
}

@Composable
internal fun GamesScreenNoResultsView(gc: GamesPalette, fCity: MutableState<String?>, fCountry: MutableState<String?>, modifier: Modifier) {
    // The active country and city filters name what matched nothing.
    val active = listOfNotNull(fCountry.value, fCity.value)
    Column(modifier.fillMaxWidth().padding(horizontal = 22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("No games", color = gc.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(if (active.isEmpty()) "Nothing to show in this range" else "Nothing matches ${active.joinToString(" · ")}", color = gc.muted, fontSize = 14.sp)
    }
}

@Composable
internal fun GamesScreenPinnedAttending(gc: GamesPalette, liveGame: MutableState<GameModel?>, showAttendingDetail: MutableState<Boolean>, context: Context, nowTick: MutableState<Long>, unitFactor: Double, distanceUnit: String, distMeters: MutableState<Map<String, Double>>, g: GameModel) {
    // The card is expanded only when it is the liveGame and the detail toggle is on. A tap sets
    // liveGame and flips the toggle.
    val open = showAttendingDetail.value && liveGame.value?.id == g.id
    Column(Modifier.padding(vertical = 6.dp).fillMaxWidth().gamesCard(gc, gc.live)
        .clickable { liveGame.value = g; showAttendingDetail.value = !open }.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("● ATTENDING", color = gc.live, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Minutes are counted from nowTick, so they advance every 30 s, and a kickoff still
            // ahead shows 0.
            g.kickoffDate?.let { ko -> Text("${((nowTick.value - ko.time) / 60_000).coerceAtLeast(0)} min since kickoff", color = gc.muted, fontSize = 12.sp) }
        }
        Text("${g.awayTeam} ${g.awayScore}  –  ${g.homeScore} ${g.homeTeam}", color = gc.primary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 4.dp))
        Row {
            // A blank status falls back to the local kickoff time.
            Text(g.status.ifBlank { g.localTime }, color = gc.live, fontSize = 13.sp, modifier = Modifier.weight(1f))
            distMeters.value[g.id]?.let { Text(distanceText(it, unitFactor, distanceUnit), color = gc.valueGray, fontSize = 13.sp) }
        }
        // The expanded card shows the same facts as the detail dialog, venue link included.
        if (open) Box(Modifier.padding(top = 8.dp)) { GamesGameFacts(gc, g, distMeters.value[g.id], unitFactor, distanceUnit) { openMap(context, g) } }
    }
}
