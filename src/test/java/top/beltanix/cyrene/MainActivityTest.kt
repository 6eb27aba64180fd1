package top.beltanix.cyrene

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import top.beltanix.cyrene.ui.theme.*

internal val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
internal fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
internal fun ComposeTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
internal fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()
internal fun ComposeTestRule.openSettings() {
    onNodeWithText("我的").performClick()
    onNode(hasText("设置") and hasClickAction() and !isButton).performClick()
}
internal fun ActivityScenario<MainActivity>.pixels(color: Color): Int {
    var n = 0
    onActivity { a ->
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        n = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }.count { it == color.toArgb() }
    }
    return n
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    init { TestBackend.stub }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    private fun shown(text: String) = rule.onNodeWithText(text).assertIsDisplayed()
    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    @Test fun startRouteFollowsStoredToken() {
        clearPrefs()
        launchMain().use { shown("登录") }
        login()
        launchMain()
        shown("输入消息…")
    }

    @Test fun railAndSecondaryScreensNavigate() {
        login()
        launchMain()
        rule.onNodeWithText("设备").performClick(); shown("客厅灯")
        rule.openSettings(); shown("服务器地址")
        rule.tap("保活设置"); shown("电池优化")
        back(); shown("保活设置")
        back(); rule.tap("关于"); shown("导出全部日志")
        back(); shown("关于")
        rule.onNodeWithText("对话").performClick(); shown("输入消息…")
    }

    @Test fun themeFollowsModeAndColourKey() {
        var args by mutableStateOf(false to "ocean")
        var seen = Color.Unspecified
        launchMain().onActivity { it.setContent { CyreneTheme(args.first, args.second) { seen = MaterialTheme.colorScheme.primary } } }
        val ocean = PresetThemeColors["ocean"]!!; val pink = PresetThemeColors["pink"]!!
        assertEquals(listOf(ocean.lightPrimary, ocean.darkPrimary, pink.darkPrimary, pink.lightPrimary),
            listOf(false to "ocean", true to "ocean", true to "no-such-key", false to "#8BABF1").map { args = it; rule.waitForIdle(); seen })
    }

    @Test fun profileShowsDefaultAssistantAndOpensSettings() {
        login()
        Settings.Secure.putString(app.contentResolver, "assistant", "com.other/.Assist")
        val scenario = launchMain()
        rule.onNodeWithText("我的").performClick(); shown("未设为默认助手")
        // Back from the system settings: the choice is read again on resume.
        Settings.Secure.putString(app.contentResolver, "assistant", "top.beltanix.cyrene/.service.CyreneVoiceInteractionService")
        scenario.moveToState(Lifecycle.State.STARTED); scenario.moveToState(Lifecycle.State.RESUMED)
        shown("已设为默认助手")
        rule.onNode(hasText("设置") and isButton).performClick()
        scenario.onActivity { assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(it).nextStartedActivity.action) }
    }
}
