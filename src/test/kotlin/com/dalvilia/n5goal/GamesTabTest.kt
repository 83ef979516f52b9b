package com.dalvilia.n5goal

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Games tab from the app's start: ESPN games merged with the schedule, filters, distance and the attended game. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class GamesTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = TestEnv.tearDown()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Signs in with the seed's MLB goals, optionally at (lat, lon), and opens the Games tab once both sources answered. */
    private fun launch(at: Pair<Double, Double>? = null): Pair<ActivityScenario<MainActivity>, M5ViewModel> {
        val uid = TestEnv.setUp()
        TestEnv.server.assignSeedGoals(uid)
        if (at != null) {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val lm = shadowOf(app.getSystemService(LocationManager::class.java))
            lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = at.first; longitude = at.second; time = System.currentTimeMillis()
            })
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: M5ViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[M5ViewModel::class.java] }
        waitFor { vm.currentLeague == "mlb" && vm.userSignedIn }
        scenario.onActivity { vm.selectedTab = AppTab.games }
        waitFor { vm.games.size == 2 && vm.scheduleGames.size == 2 && !vm.fetchingGames && !vm.fetchingSchedule && shown("2 games · MLB") }
        return scenario to vm
    }

    /** The day header the app gives a game [hours] from now. */
    private fun dayLabel(hours: Int): String {
        val key = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val day = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, hours) }
        val names = (-1..1).associate { d -> key.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, d) }.time) to listOf("Yesterday", "Today", "Tomorrow")[d + 1] }
        return names[key.format(day.time)] ?: SimpleDateFormat("EEEE", Locale.getDefault()).format(day.time)
    }

    private fun row(vararg texts: String) = compose.onNode(texts.fold(hasClickAction()) { m, t -> m and hasText(t) })

    private fun pick(pill: String, option: String) {
        compose.onNodeWithText(pill, substring = true).performClick()
        waitFor { shown("Choose", true) }
        compose.onNode(hasText(option) and hasClickAction()).performClick()
        waitFor { !shown("Choose", true) }
    }

    @Test
    fun listsGamesByDayWithFiltersAndTeamColours() {
        val (scenario, vm) = launch()
        scenario.use {
            val server = TestEnv.server
            // Both ESPN games, merged with their schedule entries (coordinates, probabilities), under their days.
            compose.onNodeWithText("${dayLabel(-1)} ·", substring = true).assertExists()
            compose.onNodeWithText("${dayLabel(26)} ·", substring = true).assertExists()
            row("LIVE  ", "Top 6th", "New York Yankees", "36-23", "57%", "3", "Boston Red Sox", "31-29", "44%", "2", "Fenway Park · Boston").assertExists()
            row("Boston Red Sox", "41%", "New York Yankees", "59%", "Yankee Stadium · Bronx").assertExists()
            assertEquals(false, shown("Distance"))
            assertEquals(true, shown("Season: 1 of 2 games left", true))

            // City filter narrows the list and the count; a country choice clears it again.
            pick("City: All", "Boston")
            waitFor { shown("1 game · MLB") && !shown("Yankee Stadium · Bronx") }
            row("Fenway Park · Boston").assertExists()
            pick("Country: All", "USA")
            waitFor { shown("2 games · MLB") && shown("Yankee Stadium · Bronx") && shown("City: All") }
            // The league filter shows another league's games and leaves the goal targets' league alone;
            // while the server is slow to answer, the loading row stands in for the list. A game at halftime is live.
            server.slowPaths["/espn"] = 1_500
            server.espnEvents["soccer/usa.1"]!!.let { it[0] = it[0].copy(status = ESPNStatus(ESPNStatusType("Halftime"))) }
            pick("League: MLB", "MLS")
            waitFor { shown("Loading games…") && !shown("No games", true) }
            waitFor { shown("1 game · MLS") && !vm.fetchingGames && !vm.fetchingSchedule && !shown("Loading games…") }
            server.slowPaths.clear()
            row("LIVE  ", "Halftime", "LAFC").assertExists()
            assertEquals("mlb", vm.currentLeague)
            pick("League: MLS", "MLB")
            waitFor { shown("2 games · MLB") }

            // Team colours follow the server's ESPN teams, also after they change.
            fun expected() = server.espnTeams["baseball/mlb"]!!.flatMap { t -> listOf(t.displayName!!, t.shortDisplayName!!).map { it to "#${t.color}" } }.toMap()
            waitFor { vm.espnTeamColors == expected() }
            server.espnTeams["baseball/mlb"]!![0] = server.espnTeams["baseball/mlb"]!![0].copy(color = "bd3039")
            scenario.onActivity { vm.fetchESPNTeamColors() }
            waitFor { vm.espnTeamColors == expected() && vm.espnTeamColors["Red Sox"] == "#bd3039" }
        }
    }

    @Test
    fun nearbyLiveGameIsPinnedAndSliderHidesFarGames() {
        val (scenario, vm) = launch(at = 42.3470 to -71.0960) // by Fenway Park
        scenario.use {
            // The live game at Fenway is the attended one, pinned on top; the far game stays listed.
            waitFor { shown("ATTENDING", true) }
            compose.onNode(hasText("● ATTENDING") and hasText("New York Yankees 3  –  2 Boston Red Sox")).assertExists()
            compose.onNodeWithText("Any distance").assertExists()
            row("Yankee Stadium · Bronx").assertExists()

            // Tapping the pinned game shows its detail; its venue opens the map.
            compose.onNodeWithText("● ATTENDING").performClick()
            waitFor { shown("Fenway Park") }
            compose.onNodeWithText("Fenway Park").performClick()
            scenario.onActivity { a ->
                val intent = shadowOf(a).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("geo:0,0?q=Fenway%20Park%20Boston", intent.dataString)
            }

            // 25 mi hides Yankee Stadium (about 190 mi away).
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(25f) }
            waitFor { shown("Within 25 mi") && !shown("Yankee Stadium · Bronx") && shown("1 game · MLB") }

            // A city whose games are all out of range: the no-results row names it.
            pick("City: All", "Bronx")
            waitFor { shown("No games") && shown("Nothing matches Bronx") && shown("0 games · MLB") }
            assertEquals("mlb", vm.currentLeague)
        }
    }
}
