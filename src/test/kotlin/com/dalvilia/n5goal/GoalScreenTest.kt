/*
 * UI tests that launch MainActivity against a local test server and check how goal presses and
 * pings travel from input to server and back to the screen. Each test first calls open(), which
 * rebuilds the environment, seeds two goals and waits until both team names show. The test then
 * presses a button, a volume key or a screen side, or runs a ping, and polls with waitUntil until
 * server.executes or the screen text changes. tearDown closes the activity before TestEnv stops
 * the server.
 */
package com.dalvilia.n5goal

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GoalScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, because TestEnv.setUp starts a new server on every open(). A stored copy would
     * hold the previous test's stopped server, or fail before the first setUp.
     */
    private val server get() = TestEnv.server
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Signs in a user whose goals are an NHL game between Rangers (201) and Devils (202), then opens the app. */
    private fun open(attributes: Map<String, String> = emptyMap(), volume: Boolean = false, startsInMs: Long = -3_600_000) {
        // The returned user id keys the goals seeded below.
        val uid = TestEnv.setUp(attributes = attributes)
        // Clearing first leaves only goals 201 and 202 for this user.
        server.clearGoals(uid)
        server.addMarket("KXNHLGAME-T-NYR", "Rangers vs Devils Winner?", yesSubTitle = "Rangers")
        server.addMarket("KXNHLGAME-T-NJD", "Rangers vs Devils Winner?", yesSubTitle = "Devils")
        // The default startsInMs of -3_600_000 puts the game start an hour in the past.
        // executeAndPingErrorPaths passes +3_600_000 instead to get "Game not started".
        server.addGoal(uid, 201, "KXNHLGAME-T-NYR", "kxnhlgame-t", System.currentTimeMillis() + startsInMs)
        server.addGoal(uid, 202, "KXNHLGAME-T-NJD", "kxnhlgame-t", System.currentTimeMillis() + startsInMs)
        // commit() writes synchronously, so the activity sees the setting when it starts.
        if (volume) TestEnv.prefs().edit().putBoolean("input.volume", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("Rangers"); waitText("Devils")
    }

    /**
     * The isInitialized guard covers a test that failed before launch.
     */
    @After fun tearDown() { if (::scenario.isInitialized) scenario.close(); TestEnv.tearDown() }

    private fun waitText(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches only non-forced "api" executes with this exact goal, team and source label, so a
     * press on the other team never satisfies the wait.
     */
    private fun waitPress(goalId: Int, team: Int, source: String) =
        compose.waitUntil(20_000) { server.executes.any { it.prefix == "api" && it.goalId == goalId && it.team == team && it.source == source && !it.force } }

    /**
     * onActivity runs the block before returning, so vm is set; ViewModelProvider hands back the
     * activity's own instance.
     */
    private fun vm(): M5ViewModel { var vm: M5ViewModel? = null; scenario.onActivity { vm = ViewModelProvider(it)[M5ViewModel::class.java] }; return vm!! }

    @Test fun teamButtonsReachTheServerAndShowTheAnswer() {
        open()
        compose.onNodeWithText("Rangers").performClick()
        waitPress(201, 1, "Button T1 (Rangers)")
        waitText("Goal registered")
        waitText("Rate this goal light")
        compose.onNodeWithText("Devils").performClick()
        waitPress(202, 2, "Button T2 (Devils)")
        // Two clicks must give exactly two api executes, with no duplicate sends.
        assertEquals(2, server.executes.count { it.prefix == "api" })
    }

    @Test fun volumeKeysAreGoalsWhenVolumeInputIsOn() {
        open(volume = true)
        var consumed = false
        // onKeyDown returning true means the app took the key; volume up goes to team 2 (Devils).
        scenario.onActivity { consumed = it.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)) }
        assertTrue(consumed)
        waitPress(202, 2, "Volume T2 (Devils)")
        scenario.onActivity { it.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        waitPress(201, 1, "Volume T1 (Rangers)")
        waitText("Goal registered")
    }

    @Test fun screenTapsAreGoalsWhenScreenInputIsOn() {
        open(mapOf("custom:GoalScreenInputOn" to "1"))
        val hint = compose.onNodeWithText("Screen input on", substring = true)
        // A tap at x = 1 lands on the left edge, team 1. The tap at width - 1 lands on the right
        // edge, team 2.
        hint.performTouchInput { click(Offset(1f, centerY)) }
        waitPress(201, 1, "Screen T1 (Rangers)")
        hint.performTouchInput { click(Offset(width - 1f, centerY)) }
        waitPress(202, 2, "Screen T2 (Devils)")
        waitText("Goal registered")
    }

    @Test fun latencyShowsAfterAPing() {
        open()
        vm().performPing()
        // Accepts text such as "42(17) ms".
        compose.waitUntil(20_000) { Regex("""\d+\(\d+\) ms""").matches(vm().lastPingLatency) }
        waitText("Ping")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("KAL ", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun buttonShowsTheErrorWhenTheServerIsDown() {
        open()
        // The server stops after launch, so the screen loads but the click's request fails.
        server.stop()
        compose.onNodeWithText("Rangers").performClick()
        waitText("Error: ", substring = true)
    }

    @Test fun executeAndPingErrorPaths() {
        open(startsInMs = 3_600_000)
        compose.onNodeWithText("Devils").performClick()
        waitText("Game not started")
        // A game that has not started is refused before any request is made.
        assertTrue(server.executes.isEmpty())
        // An error page in place of the JSON answer is an error, not "OK".
        server.errorPagePaths += "/api/execute"
        compose.onNodeWithText("Rangers").performClick()
        waitText("Error: HTTP 500")
        // With both ping paths failing, each number becomes "Err", giving "Err(Err) ms".
        server.failPaths += listOf("/api/ping", "/kal/ping")
        vm().performPing()
        compose.waitUntil(20_000) { vm().lastPingLatency == "Err(Err) ms" }
        waitText("Err"); waitText("KAL Err")
    }
}
