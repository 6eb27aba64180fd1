/*
 * Tests the settings screens against TestBackend.stub. It covers saving the server address, and
 * storing and restoring appearance, speech and input settings across a restart. It also covers the
 * root keep-alive switch and the log export, and checks theme and address rules by direct calls.
 * Fields, save buttons and switches are picked by their index in node order, so adding or moving
 * one on the screen shifts every index used here. restart() resets Koin and runs
 * Application.onCreate again, so any value shown after it must have been read from storage. Root
 * commands are checked through a log file, read from a length mark onward.
 */
package top.beltanix.cyrene

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import top.beltanix.cyrene.data.remote.DynamicUrlInterceptor
import top.beltanix.cyrene.stubs.BackendStub
import top.beltanix.cyrene.ui.screens.settings.sanitizeUrl
import top.beltanix.cyrene.ui.theme.CyreneTheme
import top.beltanix.cyrene.ui.theme.PresetThemeColors
import top.beltanix.cyrene.util.LogCategory
import top.beltanix.cyrene.util.RuntimeLog
import top.beltanix.cyrene.voice.stt.DashScopeSttService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1600dp")
class SettingsTest {
    init { TestBackend.stub }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    private val stub = TestBackend.stub
    // The first buttons save the fields: address, wake word, key, endpoint, model.
    private fun save(i: Int) = rule.onAllNodes(isButton)[i].performScrollTo().performClick()
    /**
     * Fields follow the order of the save buttons, so field(i) and save(i) belong together.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i].performScrollTo()
    private fun storedUrl() = runBlocking { prefs().baseUrl.first() }
    /**
     * Waits until a client with this id is connected to the given stub, the shared one by default.
     */
    private fun connected(id: String, s: BackendStub = stub) = waitUntil { s.clients.any { it.clientId == id } }
    /**
     * The environment variable, when set, replaces the default path.
     */
    private val rootLog = File(System.getenv("CYRENE_ROOT_LOG") ?: "/tmp/cyrene-root-commands.log")
    /**
     * File.length() counts bytes while drop() counts characters, so the mark only lines up while
     * the log stays ASCII.
     */
    private fun logSince(mark: Long) = rootLog.readText().drop(mark.toInt()).lines() // ASCII

    /** The next start of the app, which reads every setting back from storage. */
    private fun restart() {
        // Koin is reset first, so onCreate builds a new graph.
        resetKoin()
        app.onCreate()
    }

    @Test fun savingAddressStoresCleanedUrlAndReconnects() {
        val other = BackendStub().apply { start() }
        val otherUrl = "http://127.0.0.1:${other.port}"
        try {
            login()
            // A fixed client id shows which stub the client is connected to.
            runBlocking { prefs().saveClientId("cl_url") }
            launchMain()
            rule.openSettings()
            connected("cl_url")
            koinGet<DynamicUrlInterceptor>().setBaseUrl(otherUrl)
            login() // a token the other stand-in accepts
            val before = storedUrl()
            // An invalid address shows the toast "地址格式无效" and leaves the stored URL unchanged.
            field(0).performTextReplacement("not a url")
            save(0)
            assertEquals("地址格式无效", ShadowToast.getTextOfLatestToast())
            assertEquals(before, storedUrl())
            // The trailing slash is removed, so the stored value equals otherUrl exactly.
            field(0).performTextReplacement("$otherUrl/")
            save(0)
            waitUntil { storedUrl() == otherUrl }
            // Saving moves the socket: the same client id must appear on the other stub.
            connected("cl_url", other)
        } finally {
            // Restores the default address even when an assertion fails, so the later tests are
            // not affected.
            runBlocking { prefs().saveBaseUrl(BuildConfig.BASE_URL) }
            other.shutdown()
        }
    }

    @Test fun settingsStoredShownAgainAndApplied() {
        clearPrefs()
        login()
        val scenario = chatStarted { launchMain() }
        // Fresh install: the chat shows the typing indicator the settings show (气泡).
        stub.push("""{"type":"stream_start"}""")
        waitUntil { rule.has("正在输入…") }
        stub.push("""{"type":"stream_end","content":"好"}""")
        rule.openSettings()
        rule.onNodeWithText("气泡").assertIsSelected()
        rule.tap("深色")
        rule.tap("海洋蓝")
        // Values for fields 1 to 4: wake word, key, endpoint and model.
        val values = listOf("你好昔涟", "sk-set", "ws://127.0.0.1:8766/api-ws/v1/inference", "paraformer-realtime-v2")
        values.forEachIndexed { i, v ->
            field(i + 1).performTextReplacement(v)
            save(i + 1)
        }
        switch(0).performClick() // auto screen context
        switch(1).performClick() // enter to send
        val speech = { with(koinGet<DashScopeSttService>()) { listOf(apiKey, endpoint, model) } }
        // On save, the recogniser receives the key, endpoint and model; the wake word is not among
        // them, hence drop(1).
        assertEquals(values.drop(1), speech())
        rule.back()
        rule.tab("对话")
        // With enter to send switched on, the IME action alone sends the text.
        rule.onNode(hasSetTextAction()).run {
            performTextInput("回车发送")
            performImeAction()
        }
        waitUntil { stub.received.any { "回车发送" in it } }
        rule.openSettings()
        rule.tap("圆点")
        scenario.close()

        restart()
        val again = launchMain()
        // The stored speech settings reach the recogniser with the main screen, before settings open.
        waitUntil { speech() == values.drop(1) }
        rule.openSettings()
        again.onActivity { a -> // drawn in the dark ocean theme
            val v = a.window.decorView
            val w = v.width
            val h = v.height
            // The decor view is drawn into a bitmap, and more than 100 pixels must equal ocean's
            // darkPrimary exactly.
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            val ocean = PresetThemeColors["ocean"]!!.darkPrimary.toArgb()
            assertTrue(IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }.count { it == ocean } > 100)
        }
        // After the restart, every choice and text made before it is shown again.
        listOf("深色", "海洋蓝", "圆点").forEach { rule.onNodeWithText(it).assertIsSelected() }
        values.forEachIndexed { i, v -> field(i + 1).assertTextContains(v) }
        switch(0).assertIsOn()
        switch(1).assertIsOn()
    }

    @Test fun keepAliveIsOffOnAFreshInstallAppliesRemovesAndIsReappliedAtStart() {
        clearPrefs()
        RuntimeLog.clear()
        // The log length before anything runs; it must stay the same until the switch is turned
        // on.
        val fresh = rootLog.length()
        restart() // a fresh install's start
        login()
        fun open() {
            launchMain()
            rule.openSettings()
            rule.tap("保活设置")
            waitUntil { rule.has("Root 可用") }
        }
        fun flip(on: Boolean) {
            // Only log lines written after this mark count for this flip.
            val mark = rootLog.length()
            rule.onNode(isToggleable()).performClick()
            waitUntil { rule.has(if (on) "Root 保活已应用" else "Root 保活已移除") }
            assertTrue("dumpsys deviceidle whitelist ${if (on) "+" else "-"}top.beltanix.cyrene" in logSince(mark))
            // The device-wide restriction setting turned off is given back.
            assertTrue("settings ${if (on) "put global app_restrictions_enabled false" else "delete global app_restrictions_enabled"}" in logSince(mark))
            assertEquals(on, runBlocking { prefs().getRootKeepAlive().first() })
        }
        open()
        rule.onNode(isToggleable()).assertIsOff()
        // A fresh install's start and the screen opening write no root command.
        assertEquals(fresh, rootLog.length())
        flip(on = true)
        val mark = rootLog.length()
        // The next start must re-apply keep-alive from the stored flag and whitelist the package
        // again.
        restart()
        waitUntil { RuntimeLog.entries.value.any { "re-applied" in it.message } }
        assertTrue("dumpsys deviceidle whitelist +top.beltanix.cyrene" in logSince(mark))
        open()
        flip(on = false)
    }

    @Test fun aboutExportsLogZipAndShares() {
        login()
        val scenario = launchMain()
        rule.tab("我的")
        rule.tap("关于")
        rule.tap("导出全部日志")
        scenario.onActivity { a ->
            val chooser = generateSequence { shadowOf(a).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The shared file is a FileProvider URI under the cache path, and the zip is read from
            // cacheDir by its last segment.
            assertEquals("${Intent.ACTION_CHOOSER} ${Intent.ACTION_SEND} content://top.beltanix.cyrene.fileprovider/cache",
                "${chooser.action} ${send.action} ${uri.toString().substringBeforeLast('/')}")
            val texts = ZipInputStream(File(app.cacheDir, uri.lastPathSegment!!).inputStream()).use { z ->
                generateSequence { z.nextEntry }.associate { it.name to z.readBytes().decodeToString() }
            }
            // One entry per LogCategory, named by its lowercase name plus ".txt", in enum order.
            assertEquals(LogCategory.entries.map { it.name.lowercase() + ".txt" }, texts.keys.toList())
            assertTrue("Application onCreate" in texts.getValue("general.txt"))
        }
    }

    /** Theme and address rules that the settings screens above do not reach. */
    @Test fun themeAndAddressRulesTheScreensDoNotReach() {
        // A pair of dark-mode flag and palette key; setting it recomposes the theme.
        var args by mutableStateOf(false to "ocean")
        var seen = Color.Unspecified
        // The activity's content is replaced by the bare theme, which records its primary colour
        // in seen.
        launchMain().onActivity { it.setContent { CyreneTheme(args.first, args.second) { seen = MaterialTheme.colorScheme.primary } } }
        val ocean = PresetThemeColors["ocean"]!!
        val pink = PresetThemeColors["pink"]!!
        // Light ocean gives ocean's lightPrimary; an unknown key in dark mode falls back to pink's
        // darkPrimary.
        assertEquals(listOf(ocean.lightPrimary, pink.darkPrimary),
            listOf(false to "ocean", true to "no-such-key").map {
                args = it
                rule.waitForIdle()
                seen
            })
        // Spaces are trimmed, the scheme is lowercased while the host keeps its case, and trailing
        // slashes are dropped.
        assertEquals("https://Example.com/api", sanitizeUrl("  HTTPS://Example.com/api// "))
        // Empty input, a non-http scheme, a missing host and a host with an underscore all give
        // null.
        listOf("", "ftp://x", "http://", "http://bad_host/").forEach { assertNull(it, sanitizeUrl(it)) }
    }
}
