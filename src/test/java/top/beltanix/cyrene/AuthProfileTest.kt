package top.beltanix.cyrene

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import top.beltanix.cyrene.data.remote.ApiService
import top.beltanix.cyrene.data.remote.AuthInterceptor
import top.beltanix.cyrene.data.remote.DynamicUrlInterceptor
import top.beltanix.cyrene.domain.repository.AuthRepository
import top.beltanix.cyrene.service.WebSocketService
import top.beltanix.cyrene.util.RuntimeLog
import top.beltanix.cyrene.viewmodel.ProfileViewModel
import java.net.ServerSocket

/** Login, profile and logout against the stand-in, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class AuthProfileTest {
    init { TestBackend.stub }

    // Compose's default (unconfined) test dispatcher resumes the login screen's coroutine on the
    // HTTP thread, where navigating throws; a device resumes it on the main thread, and so does a
    // standard test dispatcher.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    @After fun tearDown() = resetKoin()

    private fun launch() { launchMain() }

    private fun shows(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun loginScreen(user: String, password: String) {
        clearPrefs()
        launch()
        shows("登录")
        rule.onNodeWithText("用户名").performTextInput(user)
        if (password.isNotEmpty()) rule.onNodeWithText("密码").performTextInput(password)
        rule.onNodeWithText("登录").performClick()
    }

    /** The app's base URL, as the settings screen stores it and the interceptor uses it. */
    private fun pointAt(url: String) {
        runBlocking { prefs().saveBaseUrl(url) }
        koinGet<DynamicUrlInterceptor>().setBaseUrl(url)
    }

    /** Waits for the main screen's view models to store what they load: their DataStore edits run
     *  on the main thread, so a test must not block it (or end) while one is pending. */
    private fun settle(since: Long) = waitUntil {
        RuntimeLog.entries.value.any { it.timestamp >= since && it.tag == "loadMessages" } &&
            runBlocking { prefs().profileUserId.first() } == "u_1"
    }

    private fun openProfile() {
        val since = System.currentTimeMillis()
        launch()
        shows("我的")
        settle(since)
        rule.onNodeWithText("我的").performClick()
    }

    @Test fun blankFieldsAreRefused() {
        loginScreen("admin", "")
        shows("用户名和密码不能为空")
    }

    @Test fun wrongPasswordShowsHttpCode() {
        loginScreen("admin", "wrong")
        shows("登录失败: 401")
        assertNull(runBlocking { prefs().getToken().first() })
    }

    @Test fun rightLoginLandsOnMainAndUsesToken() {
        val since = System.currentTimeMillis()
        loginScreen("admin", "cyrene")
        listOf("对话", "设备", "我的").forEach { shows(it) }
        settle(since)
        val token = runBlocking { prefs().getToken().first() }
        assertEquals(token, koinGet<AuthInterceptor>().token)
        assertTrue(runBlocking { koinGet<ApiService>().getProfile() }.isSuccessful)
        // The stand-in accepts the socket only with a valid token.
        waitUntil { koinGet<WebSocketService>().isConnected.value }
    }

    @Test fun profileTabShowsServerProfile() {
        clearPrefs()
        login()
        openProfile()
        listOf("u_1", "admin", "开拓者", "是", "2026-01-02").forEach { shows(it) }
    }

    @Test fun profileShowsCacheWhenServerUnreachable() {
        clearPrefs()
        login()
        GlobalContext.get().get<ProfileViewModel>()
        waitUntil { runBlocking { prefs().profileUserId.first() } == "u_1" }
        val closed = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        pointAt(closed)
        try {
            assertFalse(runCatching { runBlocking { koinGet<ApiService>().getProfile() } }.isSuccess)
            openProfile()
            listOf("u_1", "开拓者", "是", "2026-01-02").forEach { shows(it) }
            // Still there once the screen's refresh has failed.
            waitUntil { ShadowLog.getLogsForTag("ProfileVM").isNotEmpty() }
            listOf("u_1", "2026-01-02").forEach { rule.onNodeWithText(it).assertExists() }
        } finally {
            clearPrefs()
        }
    }

    @Test fun logoutClearsEverythingAndReturnsToLogin() {
        clearPrefs()
        login()
        openProfile()
        shows("u_1")
        // Below the fold; performScrollTo hangs under this dispatcher, a semantics click needs no scroll.
        rule.onNodeWithText("退出登录").performSemanticsAction(SemanticsActions.OnClick)
        shows("登录")
        waitUntil { runBlocking { prefs().getToken().first() == null && prefs().profileUserId.first() == "" } }
        assertFalse(runBlocking { koinGet<AuthRepository>().isLoggedIn() })
        assertNull(koinGet<AuthInterceptor>().token)
        assertEquals("", runBlocking { prefs().username.first() })
    }

    @Test fun loginRules(): Unit = runBlocking {
        val server = MockWebServer()
        val auth = koinGet<AuthRepository>()
        pointAt(server.url("/").toString())
        fun ok(body: String) = server.enqueue(MockResponse().setBody(body))
        // Display name: nickname, else username, else user id, else "开拓者".
        ok("""{"token":"t","nickname":"N","username":"U","user_id":"I"}""")
        ok("""{"token":"t","username":"U","user_id":"I"}""")
        ok("""{"token":"t","user_id":"I"}""")
        ok("""{"token":"t"}""")
        assertEquals(listOf("N", "U", "I", "开拓者"), List(4) { auth.login("a", "b").getOrThrow().username })
        assertEquals("开拓者", prefs().username.first())
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("登录失败: 500", auth.login("a", "b").exceptionOrNull()?.message)
        server.enqueue(MockResponse().setResponseCode(204))
        assertTrue(auth.login("a", "b").isFailure)
        server.shutdown()
        clearPrefs()
    }

    @Test fun profileRules() {
        val server = MockWebServer()
        clearPrefs()
        pointAt(server.url("/").toString())
        runBlocking { prefs().saveToken("t") }
        server.enqueue(MockResponse().setBody("""{"user_id":"u9","username":"bob","created_at":"2025-12-31T23:59:59Z"}"""))
        val vm = GlobalContext.get().get<ProfileViewModel>()
        // Shown, then cached (an edit on the main thread, so wait for it before asserting).
        waitUntil { runBlocking { prefs().profileUserId.first() } == "u9" }
        // The date is cut to 10 chars and a missing nickname falls back to the username.
        assertEquals("2025-12-31", vm.profile.value.createdAt)
        assertEquals("bob", vm.profile.value.nickname)
        assertEquals("2025-12-31", runBlocking { prefs().profileCreatedAt.first() })
        server.shutdown()
        clearPrefs()
    }
}
