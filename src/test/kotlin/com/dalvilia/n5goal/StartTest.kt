/*
 * Launches MainActivity with no account signed in, then checks that the N5GOAL splash is shown
 * first and that the sign-in screen ("WELCOME BACK" with a Sign In button) replaces it within ten
 * seconds.
 */
package com.dalvilia.n5goal

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun splashThenSignInWhenNobodyIsSignedIn() {
        // Clears every in-memory account and the signed-in user, so the app finds no session;
        // TestEnv.setUp is deliberately not called, so no account exists at all.
        AWSCognitoAuthPlugin.reset()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("N5GOAL").assertIsDisplayed()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("WELCOME BACK").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Sign In").assertExists()
        }
    }
}
