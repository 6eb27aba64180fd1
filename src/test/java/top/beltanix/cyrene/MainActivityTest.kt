package top.beltanix.cyrene

import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import androidx.lifecycle.Lifecycle
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import top.beltanix.cyrene.ui.theme.*

internal val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
internal fun ComposeTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
internal fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()
internal fun ComposeTestRule.back() = onNodeWithContentDescription("返回").performClick()
internal fun ComposeTestRule.tab(text: String) = onNodeWithText(text).performClick()
internal fun ComposeTestRule.openSettings() {
    tab("我的")
    onNode(hasText("设置") and hasClickAction() and !isButton).performClick()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    init { TestBackend.stub }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    private fun shown(text: String) = rule.onNodeWithText(text).assertIsDisplayed()

    @Test fun startRouteFollowsStoredToken() {
        clearPrefs()
        launchMain().use { shown("登录") }
        login()
        launchMain()
        shown("输入消息…")
    }

    @Test fun railAndSecondaryScreens() {
        login()
        launchMain()
        rule.tab("设备"); shown("客厅灯")
        rule.openSettings(); shown("服务器地址")
        rule.tap("保活设置"); shown("电池优化")
        rule.back(); shown("保活设置")
        rule.back(); rule.tap("关于"); shown("导出全部日志")
        rule.back(); rule.tab("对话"); shown("输入消息…")
    }

    @Test fun themeFollowsModeAndColourKey() {
        var args by mutableStateOf(false to "ocean")
        var seen = Color.Unspecified
        launchMain().onActivity { it.setContent { CyreneTheme(args.first, args.second) { seen = MaterialTheme.colorScheme.primary } } }
        val ocean = PresetThemeColors["ocean"]!!; val pink = PresetThemeColors["pink"]!!
        assertEquals(listOf(ocean.lightPrimary, ocean.darkPrimary, pink.darkPrimary),
            listOf(false to "ocean", true to "ocean", true to "no-such-key").map { args = it; rule.waitForIdle(); seen })
    }

    @Test fun defaultAssistantShownAndSettingsOpened() {
        login()
        Settings.Secure.putString(app.contentResolver, "assistant", "com.other/.Assist")
        val scenario = launchMain()
        rule.tab("我的"); shown("未设为默认助手")
        // Back from the system settings, it is read again.
        Settings.Secure.putString(app.contentResolver, "assistant", "top.beltanix.cyrene/.service.CyreneVoiceInteractionService")
        scenario.moveToState(Lifecycle.State.STARTED); scenario.moveToState(Lifecycle.State.RESUMED)
        shown("已设为默认助手")
        rule.onNode(hasText("设置") and isButton).performClick()
        scenario.onActivity { assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(it).nextStartedActivity.action) }
    }
}
