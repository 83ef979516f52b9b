/*
 * Holds one match's fixture, score, team and probability data, and derives display and status
 * values from it. kickoffDate is the shared source of time: an explicit kickoff wins, otherwise
 * the date string is parsed. localTime, isLiveNow and isUpcoming all build on kickoffDate, and the
 * last two also use isFinal. The date formatters live in the companion object and are shared by
 * every instance.
 */
package com.dalvilia.n5goal

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class GameModel(
    val id: String,
    val date: String,
    val shortName: String,
    val status: String,
    val venue: String,
    val city: String,
    var country: String = "",
    var league: String = "",
    var lat: Double? = null,
    var lon: Double? = null,
    val homeTeam: String,
    val homeScore: String,
    val homeLogo: String,
    val homeRecord: String,
    var homePolyChance: Int? = null,
    var homeAbbr: String = "",
    val awayTeam: String,
    val awayScore: String,
    val awayLogo: String,
    val awayRecord: String,
    var awayPolyChance: Int? = null,
    var awayAbbr: String = "",
    var kickoff: Date? = null,
    var homeProb: Double? = null,
    var awayProb: Double? = null,
    var drawProb: Double? = null
) {
    val localTime: String
        get() {
            // When no kickoff can be resolved, the raw status text is shown instead of a clock
            // time.
            val d = kickoffDate ?: return status
            return hhmm.format(d)
        }

    val isFinal: Boolean
        get() {
            // Lowercasing with Locale.ROOT keeps the matching independent of the device language.
            val s = status.lowercase(Locale.ROOT)
            // "ft" counts only as a word ("FT", "FT-Pens"), so "Halftime" is not final.
            return s.contains("final") || ftWord.containsMatchIn(s) || s.contains("full")
        }

    /** True while the match is in-progress (not final, but clock-wise within play range) */
    val isLiveNow: Boolean
        get() {
            if (isFinal) return false
            val ko = kickoffDate ?: return false
            val now = Date().time
            // For example, a 15:00 kickoff is live from 15:00 up to, but not including, 18:30.
            val end = ko.time + 210 * 60 * 1000L // 3.5 hours after kickoff
            return now >= ko.time && now < end
        }

    /** True only if the match hasn't started yet and is in the future */
    val isUpcoming: Boolean
        get() {
            val ko = kickoffDate ?: return false
            return ko.time > Date().time && !isFinal
        }

    val kickoffDate: Date?
        get() {
            // An explicitly set kickoff skips string parsing entirely.
            kickoff?.let { return it }
            // Patterns are tried from most to least common: seconds, then milliseconds, then
            // minutes only. Each needs an offset such as "Z" or "+02:00".
            return tryParse(isoBasic, date) ?: tryParse(isoFractional, date) ?: tryParse(isoFallback, date)
        }

    /**
     * Swallowing the parse error lets the elvis chain fall through to the next pattern.
     */
    private fun tryParse(f: SimpleDateFormat, s: String): Date? = try { f.parse(s) } catch (e: Exception) { null }

    val mapQuery: String
        get() {
            // Venue "Unknown" with city "Leeds" gives "Leeds". If both are empty or "Unknown", the
            // query becomes "<homeTeam> stadium".
            val parts = listOf(venue, city).filter { it.isNotEmpty() && it != "Unknown" }
            val raw = if (parts.isEmpty()) "$homeTeam stadium" else parts.joinToString(" ")
            return Uri.encode(raw)
        }

    companion object {
        private val ftWord = Regex("""\bft\b""")
        private val isoBasic = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        private val isoFractional = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        private val isoFallback = SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        /**
         * Uses the device's default time zone, so localTime shows kickoff in the viewer's local
         * time.
         */
        private val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
    }
}
