/*
 * Checks that a fresh install opens on the login screen. It clears the preferences, launches
 * MainActivity, waits until Compose is idle, prints every semantics text, draws the window into a
 * PNG and then asserts the login label. The empty compose rule hosts no content of its own; it
 * finds the composition that the launched activity sets.
 */
package top.beltanix.cyrene

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches CyreneApplication and MainActivity under Robolectric against the backend
 * stand-in, prints the text on screen and saves a PNG to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * Reading the lazy property starts the shared backend, at most once per JVM, before the test
     * method runs.
     */
    init { TestBackend.stub }

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Closes the scenario that launchMain left open and stops Koin, so the next test's new
     * Application can start Koin again.
     */
    @After fun tearDown() = resetKoin()

    @Test fun freshInstallShowsLogin() {
        clearPrefs()
        val scenario = launchMain()
        rule.waitForIdle()
        // The matcher accepts every node, and the unmerged tree keeps nested texts apart. Each
        // node gives its Text list plus its EditableText when set, and blank strings are dropped.
        val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() + it.config.getOrNull(SemanticsProperties.EditableText).let { e -> listOfNotNull(e) } }
            .map { it.text }.filter { it.isNotBlank() }
        println("=== screen text ===\n" + texts.joinToString("\n") + "\n===================")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap is sized from the laid-out decor view. The NATIVE graphics mode on the
            // class makes drawing produce real pixels. The target directory must already exist, or
            // opening the stream throws.
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            File("target/start-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // "登录" is the login label.
        rule.onNodeWithText("登录").assertIsDisplayed()
    }
}
