/*
 * Holds compose-test helpers that the other test classes in the package use, plus two tests of the
 * main activity. All the helpers find nodes by their visible text or content description. has()
 * counts matches and does not assert. openSettings() reaches settings through the "我的" tab. The
 * tests walk the tabs and the settings, keep-alive and about screens, then check the
 * default-assistant status read from Settings.Secure and the intent its button starts.
 */
package top.beltanix.cyrene

import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * openSettings negates this to tell the settings row apart from a button that shows the same text.
 */
internal val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
/**
 * Returns false when nothing matches, and never fails; with substring matching, a short text also
 * matches any longer label that contains it.
 */
internal fun ComposeTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
internal fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()
internal fun ComposeTestRule.back() = onNodeWithContentDescription("返回").performClick()
internal fun ComposeTestRule.tab(text: String) = onNodeWithText(text).performClick()
internal fun ComposeTestRule.openSettings() {
    tab("我的")
    // The "我的" tab also has a "设置" button for the default assistant, so the row is picked as
    // clickable but not a Button.
    onNode(hasText("设置") and hasClickAction() and !isButton).performClick()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    init { TestBackend.stub }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    private fun shown(text: String) = rule.onNodeWithText(text).assertIsDisplayed()

    @Test fun storedLoginOpensChatThenRailAndSecondaryScreens() {
        login()
        launchMain()
        shown("输入消息…")
        rule.tab("设备")
        shown("客厅灯")
        rule.openSettings()
        shown("服务器地址")
        rule.tap("保活设置")
        shown("电池优化")
        rule.back()
        shown("保活设置")
        rule.back()
        rule.tap("关于")
        shown("导出全部日志")
        // The package's own version, from the manifest.
        shown("版本 " + app.packageManager.getPackageInfo(app.packageName, 0).versionName)
        rule.back()
        rule.tab("对话")
        shown("输入消息…")
    }

    @Test fun defaultAssistantShownAndSettingsOpened() {
        login()
        // Another package set as assistant makes the first read report "未设为默认助手".
        Settings.Secure.putString(app.contentResolver, "assistant", "com.other/.Assist")
        val scenario = launchMain()
        rule.tab("我的")
        shown("未设为默认助手")
        // Back from the system settings, it is read again.
        Settings.Secure.putString(app.contentResolver, "assistant", "top.beltanix.cyrene/.service.CyreneVoiceInteractionService")
        // Going down to STARTED and back to RESUMED runs the resume path again, where the status
        // is read anew.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        shown("已设为默认助手")
        rule.onNode(hasText("设置") and isButton).performClick()
        // The button must start the system's manage-default-apps screen, read from the activity's
        // shadow.
        scenario.onActivity { assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(it).nextStartedActivity.action) }
    }
}
