/*
 * Fetches game lists for the league screens and adds outside data to them. ESPN scoreboards become
 * GameModel lists, and a Polymarket lookup sets each game's chances in place before the list is
 * published. The backend's public schedule gives upcoming games with its own probabilities, and
 * ESPN team lists give a colour map. Each fetch does its network work on Dispatchers.IO, logs an
 * OK or FAIL line, and hands results to main-thread functions that update the view model's state.
 * Alternate base addresses can be stored in prefs under "url.espn" and "url.polymarket".
 */
package com.dalvilia.n5goal

import android.net.Uri
import androidx.lifecycle.viewModelScope
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** League code -> ESPN sport/league path. */
internal val espnLeaguePaths = mapOf(
    "mlb" to "baseball/mlb", "mls" to "soccer/usa.1", "epl" to "soccer/eng.1", "fac" to "soccer/eng.fa",
    "wc" to "soccer/fifa.world", "nhl" to "hockey/nhl", "nba" to "basketball/nba", "nfl" to "football/nfl",
)

/**
 * A stored "url.espn" replaces the default base, and trailing slashes are trimmed before the path
 * is joined.
 */
private fun M5ViewModel.espnUrl(path: String) =
    "${(prefs.getString("url.espn", null) ?: "https://site.api.espn.com/apis/site/v2/sports").trimEnd('/')}/$path"


/** ESPN scoreboard (today-3 .. today+7) for a league (the current one by default), with Polymarket chances. */
fun M5ViewModel.fetchGames(league: String = currentLeague) {
    // A league with no ESPN path ends the loading state at once, without a request.
    val path = espnLeaguePaths[league] ?: return finishFetchingGames()
    fetchingGames = true
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val fmt = SimpleDateFormat("yyyyMMdd", Locale.US)
            // The calendar goes back 3 days for the start, then forward 10 days from there, so the
            // range runs from 3 days ago to 7 days ahead; each end is formatted as yyyyMMdd and
            // the two are joined by a hyphen.
            val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -3) }
            val from = fmt.format(cal.time)
            cal.add(Calendar.DAY_OF_YEAR, 10)
            val body = getBody(espnUrl("$path/scoreboard?dates=$from-${fmt.format(cal.time)}"))
            if (body == null) {
                writeLocalLog("FAIL [games] league=$league http error")
                return@launch withContext(Dispatchers.Main) { finishFetchingGames() }
            }
            val events = gson.fromJson(body, ESPNResponse::class.java)?.events.orEmpty()
            // Events that cannot be converted are dropped before the list is sorted by kickoff.
            val list = events.mapNotNull { it.toGameModel(league) }.sortedWith(GameKickoffComparator())
            // Runs before publishing because it sets chances on these same GameModel objects; its
            // own failures are only logged.
            applyPolyChances(league, list)
            writeLocalLog("OK [games] league=$league count=${list.size}")
            withContext(Dispatchers.Main) { publishGames(list) }
        } catch (e: Exception) {
            writeLocalLog("FAIL [games] error=${e.message}")
            withContext(Dispatchers.Main) { failFetchingGames() }
        }
    }
}

private fun ESPNEvent.toGameModel(league: String): GameModel? {
    // Returns null when the event has no competition, no home or away competitor, or no id; the
    // second competitors access needs no null check because the first lookup already proved it
    // non-null.
    val comp = competitions?.firstOrNull() ?: return null
    val home = comp.competitors?.firstOrNull { it.homeAway == "home" } ?: return null
    val away = comp.competitors.firstOrNull { it.homeAway == "away" } ?: return null
    return GameModel(
        id = id ?: return null, date = date.orEmpty(), shortName = shortName.orEmpty(),
        status = status?.type?.shortDetail.orEmpty(), venue = comp.venue?.fullName.orEmpty(),
        city = comp.venue?.address?.city.orEmpty(), country = comp.venue?.address?.country.orEmpty(), league = league,
        homeTeam = home.team?.displayName.orEmpty(), homeScore = home.score.orEmpty(), homeLogo = home.team?.logo.orEmpty(),
        homeRecord = home.records?.firstOrNull()?.summary.orEmpty(), homeAbbr = home.team?.shortDisplayName.orEmpty(),
        awayTeam = away.team?.displayName.orEmpty(), awayScore = away.score.orEmpty(), awayLogo = away.team?.logo.orEmpty(),
        awayRecord = away.records?.firstOrNull()?.summary.orEmpty(), awayAbbr = away.team?.shortDisplayName.orEmpty(),
    ).apply { kickoff = kickoffDate }
}

/**
 * Returns null for a missing time or for one that is not an ISO offset date-time.
 */
private fun epochMs(s: String?): Long? = s?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }

/**
 * Outcomes and prices arrive as JSON array strings; null or unparsable text gives an empty list.
 */
private fun jsonList(s: String?): List<String> = runCatching { JSONArray(s ?: "[]").let { a -> List(a.length()) { a.getString(it) } } }.getOrDefault(emptyList())

/** Outcome name -> chance in percent, from an event's open moneyline markets. */
private fun PolyEvent.toMatch(): PolyMatch {
    val odds = mutableMapOf<String, Int>()
    // A market counts unless it is marked inactive or closed, and a missing market type counts as
    // moneyline.
    markets.orEmpty().filter { it.active != false && it.closed != true && (it.sportsMarketType ?: "moneyline") == "moneyline" }.forEach { m ->
        val outcomes = jsonList(m.outcomes)
        // Prices are fractions turned into whole percents: "0.625" moves to 62.5 and rounds half
        // up to 63. Unparsable entries become null and are skipped.
        val prices = jsonList(m.outcomePrices).map { it.toBigDecimalOrNull()?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.toInt() }
        val yes = outcomes.indexOfFirst { it.equals("Yes", true) }
        // A Yes/No market with a group title records its Yes price under that title. Any other
        // market records each outcome's price under the outcome name, and later markets overwrite
        // the same name.
        if (yes >= 0 && !m.groupItemTitle.isNullOrBlank()) prices.getOrNull(yes)?.let { odds[m.groupItemTitle] = it }
        else outcomes.forEachIndexed { i, o -> prices.getOrNull(i)?.let { odds[o] = it } }
    }
    // mutableMapOf keeps insertion order, so outcomes lists the names in the order they were first
    // added.
    return PolyMatch(odds.keys.toList(), odds)
}

/**
 * Blank names are left out so they cannot match everything by containment.
 */
private fun names(team: String, short: String) = listOf(team, short).filter { it.isNotBlank() }

private fun PolyMatch.chance(team: String, short: String): Int? {
    val ns = names(team, short)
    // An exact case-insensitive name match wins. Otherwise a non-Draw outcome is taken if it
    // contains a name or is contained in one, e.g. outcome "Lions" for team "Lions FC". The result
    // is null when neither is found.
    val key = outcomes.firstOrNull { o -> ns.any { it.equals(o, true) } }
        ?: outcomes.filterNot { it.startsWith("Draw", true) }.firstOrNull { o -> ns.any { it.contains(o, true) || o.contains(it, true) } }
    return key?.let { odds[it] }
}

/** Polymarket events whose title names both teams give homePolyChance/awayPolyChance. */
private fun M5ViewModel.applyPolyChances(league: String, list: List<GameModel>) {
    // Any failure is logged and leaves the games without chances.
    try {
        val base = (prefs.getString("url.polymarket", null) ?: "https://gamma-api.polymarket.com").trimEnd('/')
        // An HTTP error or a null parse returns with no chances set.
        val body = getBody("$base/events?tag_slug=${Uri.encode(league)}&closed=false") ?: return
        val events: List<PolyEvent> = gson.fromJson(body, PolyEventListType().type) ?: return
        for (g in list) {
            // An event qualifies only if its title contains a name of both the home team and the
            // away team.
            val candidates = events.filter { e ->
                val t = e.title.orEmpty()
                names(g.homeTeam, g.homeAbbr).any { t.contains(it, true) } && names(g.awayTeam, g.awayAbbr).any { t.contains(it, true) }
            }
            val ko = g.kickoff?.time
            // The candidate whose startTime is nearest the kickoff wins. A missing time on either
            // side counts as Long.MAX_VALUE, so with no kickoff the first candidate is taken.
            val event = candidates.minByOrNull { e -> epochMs(e.startTime)?.let { s -> ko?.let { Math.abs(s - it) } } ?: Long.MAX_VALUE } ?: continue
            // A nearest event more than 12 hours (43,200,000 ms) from kickoff is skipped, leaving
            // that game's chances unset.
            if (ko != null && epochMs(event.startTime)?.let { Math.abs(it - ko) > 12 * 3600_000L } == true) continue
            val match = event.toMatch()
            g.homePolyChance = match.chance(g.homeTeam, g.homeAbbr)
            g.awayPolyChance = match.chance(g.awayTeam, g.awayAbbr)
        }
    } catch (e: Exception) {
        writeLocalLog("FAIL [poly] league=$league error=${e.message}")
    }
}

/** The backend's public schedule for a league (the current one by default): games not yet over. */
fun M5ViewModel.fetchSchedule(league: String = currentLeague) {
    // A blank backend address or league clears the loading state without a request.
    if (apiBaseUrl.isBlank() || league.isBlank()) return ClearScheduleFetching(this).execute()
    fetchingSchedule = true
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val body = getBody(mainUrl("schedule/public?league=${Uri.encode(league)}"))
                ?: return@launch withContext(Dispatchers.Main) { ClearScheduleFetching(this@fetchSchedule).execute() }
            val decoded = gson.fromJson(body, SchedulePublicResponse::class.java)
                ?: return@launch withContext(Dispatchers.Main) { ClearScheduleFetching(this@fetchSchedule).execute() }
            // Entries without an id are dropped, and shortName is built as the away abbreviation,
            // "@", then the home abbreviation. The response's league wins over the requested one
            // when present, and only upcoming or live games are kept, sorted by kickoff.
            val upcoming = decoded.games.orEmpty().mapNotNull { s ->
                GameModel(
                    id = s.id ?: return@mapNotNull null, date = s.date.orEmpty(),
                    shortName = "${s.away_abbr.orEmpty()} @ ${s.home_abbr.orEmpty()}", status = "", venue = s.venue.orEmpty(),
                    city = s.city.orEmpty(), country = s.country.orEmpty(), league = decoded.league ?: league, lat = s.lat, lon = s.lon,
                    homeTeam = s.home_team.orEmpty(), homeScore = "", homeLogo = s.home_logo.orEmpty(), homeRecord = "", homeAbbr = s.home_abbr.orEmpty(),
                    awayTeam = s.away_team.orEmpty(), awayScore = "", awayLogo = s.away_logo.orEmpty(), awayRecord = "", awayAbbr = s.away_abbr.orEmpty(),
                    homeProb = s.home_prob, awayProb = s.away_prob, drawProb = s.draw_prob,
                ).apply { kickoff = kickoffDate }
            }.filter { it.isUpcoming || it.isLiveNow }.sortedWith(GameKickoffComparator())
            writeLocalLog("OK [schedule] league=$league count=${upcoming.size}")
            // ApplySchedule receives the requested league as well as the decoded response.
            withContext(Dispatchers.Main) { ApplySchedule(this@fetchSchedule, league, upcoming, decoded).execute() }
        } catch (e: Exception) {
            writeLocalLog("FAIL [schedule] error=${e.message}")
            withContext(Dispatchers.Main) { ClearScheduleFetching(this@fetchSchedule).execute() }
        }
    }
}

/** ESPN team colours of the current league, by displayName and shortDisplayName. */
fun M5ViewModel.fetchESPNTeamColors() {
    // The league is read once before launching, so the request and its log lines use the same
    // league.
    val league = currentLeague
    val path = espnLeaguePaths[league] ?: return
    viewModelScope.launch(Dispatchers.IO) {
        try {
            // An HTTP error is only logged, and the existing colour map stays.
            val body = getBody(espnUrl("$path/teams")) ?: return@launch writeLocalLog("FAIL [espn_colors] league=$league http error")
            val map = mutableMapOf<String, String>()
            gson.fromJson(body, ESPNTeamsResponse::class.java)?.sports.orEmpty().flatMap { it.leagues.orEmpty() }
                .flatMap { it.teams.orEmpty() }.mapNotNull { it.team }.forEach { t ->
                    val color = t.color?.takeIf { it.isNotBlank() } ?: return@forEach
                    // Teams with no colour are skipped. Both names map to the colour with "#"
                    // prepended, so "ff0000" becomes "#ff0000", and a later team with the same
                    // name overwrites an earlier one.
                    listOfNotNull(t.displayName, t.shortDisplayName).filter { it.isNotBlank() }.forEach { map[it] = "#$color" }
                }
            withContext(Dispatchers.Main) { applyEspnTeamColors(map) }
        } catch (e: Exception) {
            writeLocalLog("FAIL [espn_colors] error=${e.message}")
        }
    }
}
