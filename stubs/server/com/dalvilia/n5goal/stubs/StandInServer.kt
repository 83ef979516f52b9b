// Stand-in for the app's own backend (main and KAL servers) and for the public sports data the app reads
// (Kalshi markets, ESPN scoreboards and teams, Polymarket events, the published app version), none of which
// can be reached here. It keeps everything in memory, seeded from resources/standin-seed.json, and computes
// each answer from the request and its current state; tests change that state through the members below.
// Served on 127.0.0.1 (free port) under /api/... and /kal/... (the backend contract, two servers' worth),
// /kalshi/markets/{kmid}, /espn/{sport}/{league}/scoreboard|teams, /poly/events and /version.json.
package com.dalvilia.n5goal.stubs

import com.dalvilia.n5goal.AppVersionInfo
import com.dalvilia.n5goal.ESPNEvent
import com.dalvilia.n5goal.ESPNTeam
import com.dalvilia.n5goal.GoalTarget
import com.dalvilia.n5goal.KalshiMarket
import com.dalvilia.n5goal.MLBGameData
import com.dalvilia.n5goal.MLBPlayerDetail
import com.dalvilia.n5goal.MLSMatchData
import com.dalvilia.n5goal.MLSPlayerResponse
import com.dalvilia.n5goal.SchedulePublicGame
import com.dalvilia.n5goal.ScheduleSeason
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInServer private constructor(seedJson: String) {

    /** One goal press the backend recorded; prefix is "api" or "kal" (the server that got it). */
    data class Press(val prefix: String, val goalId: Int, val team: Int, val source: String, val userId: String, val force: Boolean)
    /** One posted log event, as sent (type, detail, user_id, email, net, ts). */
    data class LogEvent(val prefix: String, val type: String, val detail: String?, val userId: String?, val fields: Map<String, Any?>)
    data class Message(val id: Int, val userId: String, val text: String, var reaction: String? = null)
    private class Goal(val target: GoalTarget, val startsAt: Long, @Volatile var odds: Int?)

    private val gson = GsonBuilder().serializeNulls().create()
    private val startedAt = System.currentTimeMillis()
    private val seed: JsonObject = JsonParser.parseString(resolveTimes(seedJson)).asJsonObject
    private inline fun <reified T> seedOf(key: String): T = gson.fromJson(seed.get(key), object : TypeToken<T>() {}.type)

    // ---- state (tests read and change these) ----
    /** Every request as "METHOD /path?query", in order. */
    val requests = CopyOnWriteArrayList<String>()
    /** Recorded goal presses (execute on /api and /kal). */
    val executes = CopyOnWriteArrayList<Press>()
    /** Accepted log events. */
    val logs = CopyOnWriteArrayList<LogEvent>()
    /** user id -> last registered push token. */
    val pushTokens = ConcurrentHashMap<String, String>()
    /** When set, POST log answers 400. */
    @Volatile var rejectLogs = false
    /** Paths starting with any of these (e.g. "/api/goals", "/kalshi") answer 500. */
    val failPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Paths starting with any of these answer 500 with a plain-text error page, not JSON. */
    val errorPagePaths: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Paths starting with a key answer only after its delay in milliseconds (a slow server). */
    val slowPaths = ConcurrentHashMap<String, Long>()
    /** Kalshi markets by ticker (kmid). */
    val markets = ConcurrentHashMap<String, KalshiMarket>(seedOf<Map<String, KalshiMarket>>("markets"))
    val season: Int = seed.get("season").asInt
    /** Games served by mlb/speeds; replace entries (or use [updateMlbGame]) to move a game on. */
    val mlbGames = CopyOnWriteArrayList<MLBGameData>(seedOf<List<MLBGameData>>("mlbGames"))
    val mlbPlayers = CopyOnWriteArrayList<MLBPlayerDetail>(seedOf<List<MLBPlayerDetail>>("mlbPlayers"))
    val mlsMatches = CopyOnWriteArrayList<MLSMatchData>(seedOf<List<MLSMatchData>>("mlsMatches"))
    val mlsPlayers = CopyOnWriteArrayList<MLSPlayerResponse>(seedOf<List<MLSPlayerResponse>>("mlsPlayers"))
    /** league code -> its public schedule. */
    val schedules = ConcurrentHashMap<String, MutableList<SchedulePublicGame>>(
        seedOf<Map<String, List<SchedulePublicGame>>>("schedule").mapValues { CopyOnWriteArrayList(it.value) })
    /** ESPN "sport/league" path (e.g. "baseball/mlb") -> scoreboard events, and -> teams. */
    val espnEvents = ConcurrentHashMap<String, MutableList<ESPNEvent>>()
    val espnTeams = ConcurrentHashMap<String, MutableList<ESPNTeam>>()
    /** Polymarket events as JSON objects (each with "closed" and "tags":[{"slug"}]). */
    val polyEvents = CopyOnWriteArrayList<JsonObject>(seed.getAsJsonArray("poly").map { it.asJsonObject })
    /** What /version.json answers. */
    @Volatile var versionInfo: AppVersionInfo = gson.fromJson(seed.get("version"), AppVersionInfo::class.java)

    private val goals = CopyOnWriteArrayList<Goal>()
    private val messages = CopyOnWriteArrayList<Message>()
    private var nextMessageId = 1
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    @Volatile var stopped = false
        private set

    init {
        seed.getAsJsonObject("espn").entrySet().forEach { (path, v) ->
            val o = v.asJsonObject
            espnEvents[path] = CopyOnWriteArrayList(gson.fromJson<List<ESPNEvent>>(o.get("events"), object : TypeToken<List<ESPNEvent>>() {}.type))
            espnTeams[path] = CopyOnWriteArrayList(gson.fromJson<List<ESPNTeam>>(o.get("teams"), object : TypeToken<List<ESPNTeam>>() {}.type))
        }
        http.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { runCatching { send(ex, 500, mapOf("error" to (e.message ?: e.toString()))) } } finally { ex.close() } }
        http.start()
    }

    val port: Int get() = http.address.port
    /** e.g. http://127.0.0.1:PORT ; the backend is at "$url/api" and "$url/kal". */
    val url: String get() = "http://127.0.0.1:$port"

    /** Stops answering: later connections are refused. */
    fun stop() { if (!stopped) { stopped = true; http.stop(0) } }

    // ---- state changes for tests ----
    /** Adds a goal target for [userId]; its game starts at [startsAtMillis] (execute is ready from then on). */
    fun addGoal(userId: String, id: Int, kmid: String, kslug: String, startsAtMillis: Long = System.currentTimeMillis() - 3_600_000, odds: Int? = 50): GoalTarget {
        val target = GoalTarget(id, userId, iso(startsAtMillis) + ":00Z", kmid, kslug)
        goals.removeAll { it.target.id == id }
        goals += Goal(target, startsAtMillis, odds)
        return target
    }

    /** Gives [userId] the seed's goal targets (101 New York Y, 102 Boston; MLB, started an hour ago). */
    fun assignSeedGoals(userId: String): List<GoalTarget> = seed.getAsJsonArray("goals").map {
        val g = it.asJsonObject
        val date = g.get("date").asString
        addGoal(userId, g.get("id").asInt, g.get("kmid").asString, g.get("kslug").asString, parseTime(date), g.get("odds")?.asInt)
    }

    fun clearGoals(userId: String) { goals.removeAll { it.target.userid == userId } }
    fun goalsOf(userId: String): List<GoalTarget> = goals.filter { it.target.userid == userId }.map { it.target }

    fun setOdds(goalId: Int, odds: Int) { (goals.firstOrNull { it.target.id == goalId } ?: error("unknown goal $goalId")).odds = odds }

    fun addMarket(kmid: String, title: String, subtitle: String = "", yesSubTitle: String = "") {
        markets[kmid] = KalshiMarket(title, subtitle, yesSubTitle)
    }

    /** Queues a server message for [userId]; it stays pending until the user reacts. Returns its id. */
    fun postMessage(userId: String, text: String): Int = synchronized(messages) {
        val id = nextMessageId++
        messages += Message(id, userId, text)
        id
    }

    fun message(id: Int): Message? = messages.firstOrNull { it.id == id }

    /** Replaces the MLB game [gamePk] with [change] applied to it. */
    fun updateMlbGame(gamePk: Int, change: (MLBGameData) -> MLBGameData) {
        val i = mlbGames.indexOfFirst { it.gamePk == gamePk }
        require(i >= 0) { "no MLB game $gamePk" }
        mlbGames[i] = change(mlbGames[i])
    }

    fun updateMlsMatch(id: String, change: (MLSMatchData) -> MLSMatchData) {
        val i = mlsMatches.indexOfFirst { it.id == id }
        require(i >= 0) { "no MLS match $id" }
        mlsMatches[i] = change(mlsMatches[i])
    }

    // ---- HTTP ----
    private class Req(val method: String, val path: List<String>, val query: Map<String, String>, val body: JsonObject?)

    private fun handle(ex: HttpExchange) {
        val raw = ex.requestURI.rawPath
        requests += "${ex.requestMethod} $raw" + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        slowPaths.entries.firstOrNull { raw.startsWith(it.key) }?.let { Thread.sleep(it.value) }
        if (failPaths.any { raw.startsWith(it) }) return send(ex, 500, mapOf("error" to "internal error"))
        if (errorPagePaths.any { raw.startsWith(it) }) {
            val page = "500 Internal Server Error".toByteArray()
            ex.sendResponseHeaders(500, page.size.toLong())
            return ex.responseBody.use { it.write(page) }
        }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) null else runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            ?: return send(ex, 400, mapOf("error" to "invalid JSON"))
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val path = raw.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val req = Req(ex.requestMethod, path.drop(1), query, body)
        val (code, answer) = when (path.firstOrNull()) {
            "api", "kal" -> backend(path[0], req)
            "kalshi" -> kalshi(req)
            "espn" -> espn(req)
            "poly" -> if (req.path == listOf("events")) 200 to poly(req) else notFound
            "version.json" -> 200 to versionInfo
            else -> notFound
        }
        send(ex, code, answer)
    }

    private fun send(ex: HttpExchange, code: Int, answer: Any?) {
        val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private val notFound = 404 to mapOf("error" to "not found")
    private fun bad(message: String) = 400 to mapOf("error" to message)
    private fun JsonObject?.str(key: String): String? = this?.get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun backend(prefix: String, r: Req): Pair<Int, Any?> {
        val p = r.path
        val get = r.method == "GET"
        return when {
            get && p == listOf("ping") -> 200 to mapOf("status" to "ok", "server_time" to System.currentTimeMillis() / 1000.0)
            !get && p == listOf("execute") -> execute(prefix, r.body)
            get && p == listOf("goals") -> {
                val user = r.query["userid"] ?: return bad("userid required")
                200 to mapOf("goals" to goalsOf(user))
            }
            get && p == listOf("odds") -> {
                val g1 = goals.firstOrNull { it.target.id == r.query["goal1"]?.toIntOrNull() }
                val g2 = goals.firstOrNull { it.target.id == r.query["goal2"]?.toIntOrNull() }
                if (g1 == null || g2 == null) 200 to mapOf("error" to "unknown goal")
                else 200 to mapOf("team1" to teamName(g1), "odds1" to g1.odds, "team2" to teamName(g2), "odds2" to g2.odds)
            }
            get && p == listOf("messages") -> {
                val user = r.query["user_id"] ?: return bad("user_id required")
                val m = messages.firstOrNull { it.userId == user && it.reaction == null }
                200 to mapOf("message" to m?.let { mapOf("id" to it.id, "text" to it.text, "my_reaction" to it.reaction) })
            }
            !get && p.size == 3 && p[0] == "messages" && p[2] == "react" -> {
                val m = p[1].toIntOrNull()?.let(::message)
                val user = r.body.str("user_id")
                val reaction = r.body.str("reaction")
                when {
                    m == null || m.userId != user -> 200 to mapOf("ok" to false, "error" to "Unknown message")
                    reaction.isNullOrBlank() -> 200 to mapOf("ok" to false, "error" to "Missing reaction")
                    else -> { m.reaction = reaction; 200 to mapOf("ok" to true) }
                }
            }
            !get && p == listOf("log") -> {
                val type = r.body.str("type")
                when {
                    rejectLogs -> 400 to mapOf("error" to "log rejected")
                    type.isNullOrBlank() -> bad("type required")
                    else -> {
                        @Suppress("UNCHECKED_CAST")
                        val fields = gson.fromJson(r.body, Map::class.java) as Map<String, Any?>
                        logs += LogEvent(prefix, type, r.body.str("detail"), r.body.str("user_id"), fields)
                        200 to mapOf("ok" to true)
                    }
                }
            }
            !get && p == listOf("push", "register") -> {
                val user = r.body.str("user_id")
                val token = r.body.str("token")
                if (user.isNullOrBlank() || token.isNullOrBlank()) bad("user_id and token required")
                else { pushTokens[user] = token; 200 to mapOf("ok" to true) }
            }
            get && p == listOf("mlb", "speeds") -> 200 to mapOf("season" to season, "games" to mlbGames.toList())
            get && p.size == 3 && p[0] == "mlb" && p[1] == "player" ->
                mlbPlayers.firstOrNull { it.id == p[2].toIntOrNull() }?.let { 200 to mapOf("player" to it) } ?: (404 to mapOf("error" to "unknown player"))
            get && p == listOf("mls", "matches") -> 200 to mapOf("matches" to mlsMatches.toList())
            get && p.size == 3 && p[0] == "mls" && p[1] == "player" ->
                mlsPlayers.firstOrNull { it.player?.id == p[2].toIntOrNull() }?.let { 200 to it } ?: (404 to mapOf("error" to "unknown player"))
            get && p == listOf("schedule", "public") -> schedule(r.query)
            else -> notFound
        }
    }

    private fun execute(prefix: String, body: JsonObject?): Pair<Int, Any?> {
        val goalId = body?.get("goal_id")?.asInt
        val goal = goals.firstOrNull { it.target.id == goalId } ?: return 404 to mapOf("error" to "unknown goal")
        val force = body?.get("force")?.asBoolean == true
        val ready = System.currentTimeMillis() >= goal.startsAt
        val recorded = ready || force
        if (recorded) executes += Press(prefix, goalId!!, body?.get("team")?.asInt ?: 0, body.str("source").orEmpty(), body.str("user_id").orEmpty(), force)
        return 200 to mapOf("is_game_ready" to ready, "is_executed_all" to recorded)
    }

    private fun teamName(g: Goal): String? = markets[g.target.kmid]?.let { m -> listOf(m.yes_sub_title, m.subtitle, m.title).firstOrNull { !it.isNullOrBlank() } }

    private fun schedule(q: Map<String, String>): Pair<Int, Any?> {
        val league = q["league"]?.lowercase(Locale.ROOT) ?: return bad("league required")
        val all = schedules[league].orEmpty()
        val city = q["city"]?.takeIf { it.isNotBlank() }
        val games = all.filter { city == null || it.city.equals(city, ignoreCase = true) }.sortedBy { it.date }
        val now = System.currentTimeMillis()
        val dates = all.mapNotNull { it.date }.sorted()
        val season = ScheduleSeason(all.size, all.count { g -> g.date?.let(::parseTime)?.let { it >= now } == true }, dates.firstOrNull(), dates.lastOrNull())
        return 200 to mapOf("league" to league, "city" to city, "country" to games.firstOrNull()?.country,
            "cities" to all.mapNotNull { it.city }.distinct().sorted(), "season" to season, "games" to games)
    }

    private fun kalshi(r: Req): Pair<Int, Any?> {
        if (r.path.size != 2 || r.path[0] != "markets") return notFound
        val m = markets[r.path[1]] ?: return 404 to mapOf("error" to mapOf("code" to "not_found", "message" to "market not found"))
        // The market object here carries only ticker, title, subtitle and yes_sub_title, unlike
        // the Kalshi markets endpoint, which also returns fields such as status, prices, volumes
        // and close times.
        return 200 to mapOf("market" to mapOf("ticker" to r.path[1], "title" to m.title, "subtitle" to m.subtitle, "yes_sub_title" to m.yes_sub_title))
    }

    private fun espn(r: Req): Pair<Int, Any?> {
        if (r.path.size != 3) return notFound
        val league = "${r.path[0]}/${r.path[1]}"
        return when (r.path[2]) {
            "teams" -> 200 to mapOf("sports" to listOf(mapOf("leagues" to listOf(mapOf("teams" to espnTeams[league].orEmpty().map { mapOf("team" to it) })))))
            "scoreboard" -> {
                val range = r.query["dates"]?.split('-')?.takeIf { d -> d.size in 1..2 && d.all { it.length == 8 && it.all(Char::isDigit) } }
                if (r.query["dates"] != null && range == null) return bad("dates must be YYYYMMDD or YYYYMMDD-YYYYMMDD")
                // Without a dates query, this stub returns every seeded event of the league,
                // whereas ESPN's scoreboard then answers with a single current day's events.
                val events = espnEvents[league].orEmpty().filter { e ->
                    val day = e.date?.take(10)?.replace("-", "") ?: return@filter false
                    range == null || (day >= range.first() && day <= range.last())
                }
                // The answer holds only events, unlike ESPN's scoreboard, which also sends
                // leagues, season and day alongside them.
                200 to mapOf("events" to events)
            }
            else -> notFound
        }
    }

    /**
     * Only tag_slug and closed filter here; limit, offset and the other query parameters that the
     * Polymarket events API honours are ignored, so every matching event comes back in one list.
     */
    private fun poly(r: Req): List<JsonObject> {
        val tag = r.query["tag_slug"]
        val closed = r.query["closed"]?.toBooleanStrictOrNull()
        return polyEvents.filter { e ->
            (tag == null || e.getAsJsonArray("tags")?.any { it.asJsonObject.get("slug")?.asString == tag } == true) &&
                (closed == null || (e.get("closed")?.asBoolean ?: false) == closed)
        }
    }

    // ---- times ----
    private fun fmt(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun iso(millis: Long): String = fmt("yyyy-MM-dd'T'HH:mm").format(Date(millis))
    private fun parseTime(s: String): Long = fmt(if (s.length > 17) "yyyy-MM-dd'T'HH:mm:ss'Z'" else "yyyy-MM-dd'T'HH:mm'Z'").parse(s)!!.time

    /** Replaces each {{+Nh}} / {{-Nh}} of the seed with the UTC time N hours from now (yyyy-MM-ddTHH:mm). */
    private fun resolveTimes(text: String): String =
        Regex("""\{\{([+-]\d+)h}}""").replace(text) { iso(startedAt + it.groupValues[1].toLong() * 3_600_000) }

    companion object {
        /** Starts a server on a free port of 127.0.0.1, seeded from standin-seed.json on the classpath. */
        fun start(): StandInServer {
            val seed = StandInServer::class.java.classLoader!!.getResourceAsStream("standin-seed.json")
                ?: error("standin-seed.json is not on the classpath")
            return StandInServer(seed.use { it.readBytes().toString(Charsets.UTF_8) })
        }
    }
}
