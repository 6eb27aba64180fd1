package top.beltanix.cyrene

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast
import top.beltanix.cyrene.data.remote.DynamicUrlInterceptor
import top.beltanix.cyrene.di.appModule
import top.beltanix.cyrene.stubs.BackendStub
import top.beltanix.cyrene.ui.screens.settings.sanitizeUrl
import top.beltanix.cyrene.ui.theme.PresetThemeColors
import top.beltanix.cyrene.util.*
import top.beltanix.cyrene.voice.stt.DashScopeSttService
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1600dp")
class SettingsTest {
    init { TestBackend.stub }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    private val iconSave = isButton and SemanticsMatcher.keyNotDefined(ContentDescription) and SemanticsMatcher.keyNotDefined(Text)
    private fun save(i: Int) = rule.onAllNodes(iconSave)[i].performScrollTo().performClick()
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i].performScrollTo()
    private fun storedUrl() = runBlocking { prefs().baseUrl.first() }
    private val rootLog = File(System.getenv("CYRENE_ROOT_LOG") ?: "/tmp/cyrene-root-commands.log")
    private fun logSince(mark: Long) = rootLog.readBytes().let { it.copyOfRange(mark.toInt(), it.size) }.decodeToString().lines()
    private fun connected(id: String, s: BackendStub = TestBackend.stub) = waitUntil { s.clients.any { it.clientId == id } }

    @Test fun savingServerAddressStoresCleanedUrlAndReconnectsThere() {
        val other = BackendStub().apply { start() }
        val otherUrl = "http://127.0.0.1:${other.port}"
        try {
            login()
            runBlocking { prefs().saveClientId("cl_url") }
            launchMain(); rule.openSettings()
            connected("cl_url")
            koinGet<DynamicUrlInterceptor>().setBaseUrl(otherUrl)
            login() // a token the other stand-in accepts
            val before = storedUrl()
            field(0).performTextReplacement("not a url"); save(0)
            assertEquals("地址格式无效", ShadowToast.getTextOfLatestToast())
            assertEquals(before, storedUrl())
            field(0).performTextReplacement("$otherUrl/"); save(0)
            waitUntil { storedUrl() == otherUrl }
            connected("cl_url", other)
        } finally {
            runBlocking { prefs().saveBaseUrl(BuildConfig.BASE_URL) }
            other.shutdown()
        }
    }

    @Test fun settingsAreStoredShownAgainAndApplied() {
        clearPrefs(); login()
        runBlocking { prefs().saveClientId("cl_all") }
        val scenario = launchMain()
        // Fresh install: the chat uses the typing indicator the settings show (气泡).
        connected("cl_all")
        TestBackend.stub.push("""{"type":"stream_start"}""")
        waitUntil { rule.has("正在输入…") }
        TestBackend.stub.push("""{"type":"stream_end","content":"好"}""")
        rule.openSettings()
        rule.onNodeWithText("气泡").assertIsSelected()
        rule.tap("深色"); rule.tap("海洋蓝")
        val values = listOf("你好昔涟", "sk-set", "ws://127.0.0.1:8766/api-ws/v1/inference", "paraformer-realtime-v2")
        values.forEachIndexed { i, v -> field(i + 1).performTextReplacement(v) }
        rule.onNodeWithContentDescription("保存唤醒词").performClick(); save(1); save(2)
        rule.onNodeWithContentDescription("保存模型").performScrollTo().performClick()
        switch(0).performClick(); switch(1).performClick() // auto screen context, enter to send
        val stt = koinGet<DashScopeSttService>()
        assertEquals(values.drop(1), listOf(stt.apiKey, stt.endpoint, stt.model))
        rule.onNodeWithContentDescription("返回").performClick(); rule.onNodeWithText("对话").performClick()
        rule.onNode(hasSetTextAction()).run { performTextInput("回车发送"); performImeAction() }
        waitUntil { TestBackend.stub.received.any { "回车发送" in it } }
        rule.openSettings(); rule.tap("圆点")
        scenario.close()

        // A new start reads every setting back from storage.
        resetKoin(); startKoin { androidContext(app); modules(appModule) }
        val again = launchMain().also { rule.openSettings() }
        listOf("深色", "海洋蓝", "圆点").forEach { rule.onNodeWithText(it).assertIsSelected() }
        values.forEachIndexed { i, v -> field(i + 1).assertTextContains(v) }
        switch(0).assertIsOn(); switch(1).assertIsOn()
        assertTrue(again.pixels(PresetThemeColors["ocean"]!!.darkPrimary) > 100)
    }

    @Test fun keepAliveScreenAppliesAndRemovesRootKeepAlive() {
        clearPrefs(); RuntimeLog.clear(); resetKoin(); app.onCreate() // a fresh install's start
        login()
        launchMain(); rule.openSettings(); rule.tap("保活设置")
        waitUntil { rule.has("Root 可用") }
        assertFalse(RuntimeLog.entries.value.any { "re-applied" in it.message })
        for ((on, sign) in listOf(true to "+", false to "-")) {
            val mark = rootLog.length()
            rule.onNode(isToggleable()).performClick()
            waitUntil { rule.has(if (on) "Root 保活已应用" else "Root 保活已移除") }
            assertTrue("dumpsys deviceidle whitelist ${sign}top.beltanix.cyrene" in logSince(mark))
            assertEquals(on, runBlocking { prefs().getRootKeepAlive().first() })
        }
    }

    @Test fun aboutExportsZipOfLogCategoriesAndOffersToShare() {
        login()
        val scenario = launchMain()
        rule.onNodeWithText("我的").performClick(); rule.tap("关于"); rule.tap("导出全部日志")
        lateinit var chooser: Intent
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "content://top.beltanix.cyrene.fileprovider/cache"),
            listOf(chooser.action, send.action, uri.toString().substringBeforeLast('/')))
        val texts = ZipInputStream(File(app.cacheDir, uri.lastPathSegment!!).inputStream()).use { z ->
            generateSequence { z.nextEntry }.associate { it.name to z.readBytes().decodeToString() }
        }
        assertEquals(LogCategory.entries.map { it.name.lowercase() + ".txt" }, texts.keys.toList())
        assertTrue("Application onCreate" in texts["general.txt"]!!)
    }

    @Test fun sanitizeUrlRules() {
        assertEquals("http://127.0.0.1:8765", sanitizeUrl("  http://127.0.0.1:8765/ "))
        assertEquals("https://Example.com/api", sanitizeUrl("HTTPS://Example.com/api//"))
        listOf("", "not a url", "example.com", "ftp://x", "http://", "http://bad_host/").forEach { assertNull(it, sanitizeUrl(it)) }
    }

    @Test fun rootHelperRunsItsCommandsThroughSu() {
        val pkg = "com.example.keepalive"
        var mark = rootLog.length()
        assertTrue(RootKeepAliveHelper.applyRootKeepAlive(pkg))
        assertEquals("dumpsys deviceidle whitelist +,am set-standby-bucket ,appops set ,cmd appops set ,cmd appops set ,cmd deviceidle tempwhitelist ,appops set ,appops set ",
            logSince(mark).filter { pkg in it }.joinToString(",") { it.substringBefore(pkg) })
        mark = rootLog.length()
        assertTrue(RootKeepAliveHelper.removeRootKeepAlive(pkg))
        assertEquals(7, logSince(mark).count { pkg in it })
    }
}
