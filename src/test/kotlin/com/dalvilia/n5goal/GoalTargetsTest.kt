/*
 * Runs MainActivity under Robolectric with goal targets seeded on the test server, and checks what
 * M5ViewModel derives from them: the two API base URLs from remote settings, the goal ids, the
 * team names and the league. Each test calls launch, which signs a user in through TestEnv, seeds
 * the goals, starts the activity and waits until the seeded names are in and no goal fetch is
 * running. Later steps change the server's goals or failure paths and then call refetch. refetch
 * waits for a new /api/goals request, so each assertion sees the result of that exact fetch.
 */
package com.dalvilia.n5goal

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.amplifyframework.core.Amplify
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Remote settings and goal targets: team names from the targets' markets, the league from the kslug. */
@RunWith(AndroidJUnit4::class)
class GoalTargetsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs after every test, pairing the TestEnv.setUp call made in launch.
     */
    @After fun tearDown() = TestEnv.tearDown()

    private fun launch(): Pair<ActivityScenario<MainActivity>, M5ViewModel> {
        // setUp returns the user id that the server keys goals by. The goals are assigned before
        // the activity starts, so the fetch made at start-up already has targets to read.
        val uid = TestEnv.setUp()
        TestEnv.server.assignSeedGoals(uid)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: M5ViewModel
        // onActivity runs on the main thread once the activity exists. ViewModelProvider with the
        // activity as owner returns the activity's own instance, so the test reads live state.
        scenario.onActivity { vm = ViewModelProvider(it)[M5ViewModel::class.java] }
        // The test also waits for fetchingGoals to drop, so no later step races a fetch that is
        // still in flight.
        waitFor { vm.team1Name == "New York Y" && vm.team2Name == "Boston" && !vm.fetchingGoals }
        return scenario to vm
    }

    /** Background work answers through the main looper, so each poll runs what it queued. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        // The condition is read only after idling, so it sees the state set by the callbacks that
        // just ran.
        condition()
    }

    @Test
    fun signedInUserGetsTeamNamesAndLeagueFromGoalTargets() {
        val (scenario, vm) = launch()
        scenario.use {
            // Both URLs point at the test server and differ only in their /api and /kal suffixes.
            assertEquals(TestEnv.server.url + "/api", vm.apiBaseUrl)
            assertEquals(TestEnv.server.url + "/kal", vm.apiBaseUrlKal)
            assertEquals(101 to 102, vm.goal1Id to vm.goal2Id)
            // The league comes from the seeded targets' kslug.
            assertEquals("mlb", vm.currentLeague)
            assertTrue(vm.hasActiveGoalsToday && !vm.loadingSettings)
        }
    }

    @Test
    fun detectLeagueAndFailurePaths() {
        val (scenario, vm) = launch()
        scenario.use {
            // The cases cover upper and lower case, a ticker with nothing after GAME, and null.
            // Null yields the empty string, not a league.
            assertEquals(listOf("mls", "epl", "wc", "nfl", ""),
                listOf("KXMLSGAME-25JUN01LAFCSEA", "kxeplgame-x", "KXWCGAME", "kxnflgame", null).map(vm::detectLeague))
            val server = TestEnv.server
            val uid = vm.userId
            // refetch counts /api/goals requests before calling fetchGoalTargets on the main
            // thread, then waits for the count to rise and for fetchingGoals to clear. Without the
            // count, the wait could pass on the state left by the earlier fetch.
            fun refetch() { val before = server.requests.count { it.contains("/api/goals") }
                scenario.onActivity { vm.fetchGoalTargets() }
                waitFor { server.requests.count { it.contains("/api/goals") } > before && !vm.fetchingGoals } }

            // A server error on goals leaves the earlier names and league.
            server.clearGoals(uid)
            server.addGoal(uid, 201, "KXMLSGAME-25JUN01LAFCSEA-LAFC", "kxmlsgame-25jun01lafcsea")
            server.addGoal(uid, 202, "KXMLSGAME-25JUN01LAFCSEA-SEA", "kxmlsgame-25jun01lafcsea")
            // With /api/goals in failPaths, the refetch gets a server error, so the LAFC and SEA
            // goals just added are never read.
            server.failPaths += "/api/goals"
            refetch()
            assertEquals(listOf("New York Y", "Boston", "mlb"), listOf(vm.team1Name, vm.team2Name, vm.currentLeague))

            // Unknown markets: the ids and league follow the targets, the names stay.
            server.failPaths.clear()
            server.clearGoals(uid)
            // These tickers have no market on the server, but their kslug still begins like an MLS
            // one. That is why the league moves to mls while the names stay.
            server.addGoal(uid, 301, "KXNOPE-1", "kxmlsgame-nope")
            server.addGoal(uid, 302, "KXNOPE-2", "kxmlsgame-nope")
            refetch()
            waitFor { vm.goal1Id == 301 && vm.goal2Id == 302 }
            assertEquals(listOf("New York Y", "Boston", "mls"), listOf(vm.team1Name, vm.team2Name, vm.currentLeague))

            // Known markets again: names follow.
            server.clearGoals(uid)
            server.addGoal(uid, 201, "KXMLSGAME-25JUN01LAFCSEA-LAFC", "kxmlsgame-25jun01lafcsea")
            server.addGoal(uid, 202, "KXMLSGAME-25JUN01LAFCSEA-SEA", "kxmlsgame-25jun01lafcsea")
            refetch()
            waitFor { vm.team1Name == "Los Angeles FC" && vm.team2Name == "Seattle" }

            // Remote settings failure (nobody signed in at the sign-in service) clears loadingSettings.
            Amplify.Auth.signOut { }
            // fetchRemoteSettings is launched inside viewModelScope on the main thread, not called
            // from the test thread.
            scenario.onActivity { vm.viewModelScope.launch { vm.fetchRemoteSettings() } }
            // The FAIL [config] line in the local log shows that the failure path ran, not merely
            // that loading ended.
            waitFor { !vm.loadingSettings && vm.readLocalLog().contains("FAIL [config]") }
        }
    }
}
