/*
 * Drives MainActivity under Robolectric with native graphics and only reports, checking nothing:
 * it prints every text found in the semantics tree and renders the window's decor view into a PNG.
 */
package com.dalvilia.n5goal

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host would: Robolectric launches MainActivity with the sign-in stand-in
 * (nobody signed in), waits past the splash, prints the texts on the screen and saves a
 * screenshot to target/screenshots/start.png. Run it with the README's start command.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    /**
     * This is an empty rule because ActivityScenario launches the activity itself; the rule is
     * used only to wait on and query the Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Resets the auth plugin before launch so the app opens with nobody signed in.
        AWSCognitoAuthPlugin.reset()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("WELCOME BACK").fetchSemanticsNodes().isNotEmpty() }
            // Walks each root recursively and prints every text entry of a node before visiting
            // its children.
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
                fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                    node.children.forEach(::walk)
                }
                walk(root)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size, so it must be made after the
                // wait above.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and mkdirs creates any missing
                // folders.
                val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
                // PNG is lossless, so the quality argument of 100 has no effect.
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
            }
        }
    }
}
