// The start: runs the app in its host, Robolectric, as Android would. It sets up the system's part
// (AndroidHost), launches MainActivity, lets it run past the splash, prints the texts on screen and
// writes a screenshot to target/start.png. Run it with the README's start command.
package com.example.myapplicationgemini.host

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.myapplicationgemini.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidHost.registerMediaLibrary()
        AndroidHost.bindPlaybackService()
        AndroidHost.grantPermissions()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.mainClock.advanceTimeBy(5_000)
            rule.waitForIdle()
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("On screen: " + texts.joinToString(" | "))
            scenario.onActivity { activity ->
                File("target/start.png").outputStream().use { AndroidHost.screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: target/start.png")
        }
    }
}
