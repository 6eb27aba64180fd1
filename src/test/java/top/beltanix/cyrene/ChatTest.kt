package top.beltanix.cyrene

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import top.beltanix.cyrene.data.local.dao.ConversationDao
import top.beltanix.cyrene.data.local.dao.MessageDao
import top.beltanix.cyrene.data.remote.ApiService
import top.beltanix.cyrene.data.remote.DynamicUrlInterceptor
import top.beltanix.cyrene.data.remote.dto.CreateSessionRequest
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl
import top.beltanix.cyrene.domain.model.Message
import top.beltanix.cyrene.service.WebSocketService
import top.beltanix.cyrene.util.RecordState
import top.beltanix.cyrene.util.RuntimeLog
import top.beltanix.cyrene.viewmodel.ChatViewModel

/** The chat screen and its jobs, logged in against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val stub = TestBackend.stub

    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    private val repo get() = koinGet<ChatRepositoryImpl>()
    private fun reply(t: String) = "收到「$t」，共 ${t.length} 字"
    private fun push(vararg kv: Pair<String, Any>) = stub.push(Gson().toJson(mapOf(*kv)))
    private fun rows(sid: String) = runBlocking { koinGet<MessageDao>().getByConversation(sid).first() }
    private fun lastFrame(text: String) = JsonParser.parseString(stub.received.last { text in it }).asJsonObject
    private fun ChatViewModel.texts() = currentMessages.value.map { it.content }
    /** Those of [wanted] that the list shows, in its order: equal to [wanted] when each shows once. */
    private fun ChatViewModel.shown(wanted: List<String>) = texts().filter { it in wanted }
    private fun settle() {
        val end = System.currentTimeMillis() + 500
        waitUntil { System.currentTimeMillis() > end }
    }
    private fun listed() = runBlocking { repo.conversations.first() }
    private fun ChatViewModel.type(text: String) {
        onInputChanged(text)
        sendMessage()
    }
    private fun ChatViewModel.say(text: String) {
        type(text)
        waitUntil { currentMessages.value.any { it.content == reply(text) && !it.isStreaming } }
    }

    private fun newVm(): ChatViewModel = chatStarted { GlobalContext.get().get<ChatViewModel>() }

    private fun chat(): ChatViewModel {
        clearPrefs()
        login()
        return newVm()
    }

    /** Comes back to the foreground as the app does, and waits for the history that asks for. */
    private fun foreground() {
        val since = System.currentTimeMillis()
        repo.onAppForeground()
        waitUntil { RuntimeLog.entries.value.any { it.timestamp >= since && it.tag == "history" } }
        settle()
    }

    private fun createOnServer(title: String) = "session_${System.nanoTime()}".also {
        runBlocking { koinGet<ApiService>().createSession(CreateSessionRequest(it, title, false)) }
    }

    /** Only the repository runs; returns everything it emits from now on. */
    private fun repoOnline(): List<Message> {
        clearPrefs()
        login()
        val seen = Collections.synchronizedList(mutableListOf<Message>())
        val r = repo
        CoroutineScope(Dispatchers.IO).launch { r.observeMessages().collect { seen += it } }
        awaitSocket(0)
        return seen
    }

    @Test fun mainSessionIsFoundOrCreated() {
        chat()
        assertEquals(MAIN, repo.currentSessionId)
        runBlocking {
            assertEquals(MAIN, prefs().getCurrentSessionId().first())
            assertEquals(true, koinGet<ApiService>().getSessions().body()!!.sessions!!.single { it.id == MAIN }.isMain)
        }
    }

    @Test fun typedMessagesShowOnceWithStreamedRepliesAfterRelaunchAndForeground() {
        val vm = chat()
        vm.say("早上好")
        vm.say("今天几号")
        val all = listOf("早上好", reply("早上好"), "今天几号", reply("今天几号"))
        assertEquals(all, vm.shown(all))
        // A reply still streaming shows its chunks joined so far.
        push("type" to "stream_start", "message_id" to "live1", "session_id" to MAIN)
        push("type" to "stream_chunk", "content" to "正在", "session_id" to MAIN)
        push("type" to "stream_chunk", "content" to "输入", "session_id" to MAIN)
        waitUntil { vm.currentMessages.value.any { it.id == "live1" && it.content == "正在输入" && it.isStreaming } }
        push("type" to "stream_end", "message_id" to "live1", "session_id" to MAIN)
        waitUntil { vm.currentMessages.value.any { it.id == "live1" && !it.isStreaming } }
        // A relaunch, then a return to the foreground, store the server's copies in place of the rows.
        val again = newVm()
        settle()
        assertEquals(all, again.shown(all))
        foreground()
        assertEquals(all, again.shown(all))
    }

    @Test fun pullToRefreshShowsWhatAnotherDeviceSaidAndEachMessageOnce() {
        val vm = chat()
        vm.say("刷新前说的")
        val other = WebSocketService(prefs())
        onIo { other.connect(MAIN) }
        waitUntil { other.isConnected.value }
        other.sendMessage("另一台设备说的", MAIN)
        val api = koinGet<ApiService>()
        waitUntil { runBlocking { api.getSessionMessages(MAIN) }.body()!!.messages!!.any { it.content == "另一台设备说的" } }
        other.disconnect()
        vm.refreshMessages()
        assertTrue(vm.isRefreshing.value)
        waitUntil { !vm.isRefreshing.value }
        settle()
        val all = listOf("刷新前说的", reply("刷新前说的"), "另一台设备说的")
        assertEquals(all, vm.shown(all))
    }

    @Test fun sendingEndsWhenTheReplyHasShown() {
        val vm = chat()
        val watch = CoroutineScope(Dispatchers.Main).launch { vm.isStreaming.collect {} }
        vm.type("一口气回完")
        waitUntil { stub.received.any { "一口气回完" in it } }
        // The whole reply streams in while the main thread is busy.
        Thread.sleep(1000)
        waitUntil { reply("一口气回完") in vm.texts() }
        waitUntil(3_000) { !vm.isStreaming.value }
        watch.cancel()
    }

    @Test fun unreachableServerShowsStoredMessagesAndRefreshEnds() {
        chat().say("断网前说的")
        val closed = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        onIo { prefs().saveBaseUrl(closed) }
        koinGet<DynamicUrlInterceptor>().setBaseUrl(closed)
        koinGet<WebSocketService>().disconnect()
        try {
            val vm = GlobalContext.get().get<ChatViewModel>()
            // The main looper's clock moves only when told: a second at a time, so the 5 s wait
            // for the socket can run out.
            waitUntil {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                "断网前说的" in vm.texts()
            }
            vm.refreshMessages()
            waitUntil {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                !vm.isRefreshing.value
            }
        } finally {
            // The next test's application reads the stored address when it starts.
            onIo { prefs().saveBaseUrl(BuildConfig.BASE_URL) }
        }
    }

    @Test fun serverConversationsAreListedAfterLoginAndOnRefresh() {
        clearPrefs()
        login()
        // The repository lists the server's conversations when it starts; one made after that
        // shows once the chat has its session, another once the list is pulled.
        val before = createOnServer("启动前")
        waitUntil { listed().any { it.id == before } }
        val trip = createOnServer("旅行计划")
        val vm = newVm()
        waitUntil { listed().any { it.id == trip } }
        val later = createOnServer("稍后")
        vm.refreshMessages()
        waitUntil { !vm.isRefreshing.value }
        assertEquals(later, listed().first().id)
    }

    @Test fun twoImagesAreUploadedAndSentAsAttachments() {
        val vm = chat()
        val files = (1..2).map { i -> File(app.cacheDir, "photo$i.png").apply { writeBytes(byteArrayOf(i.toByte(), 7, 7)) } }
        val uris = files.map { f ->
            FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", f).also {
                // Robolectric's ParcelFileDescriptor needs java.io opened to reflection; serve the bytes directly.
                shadowOf(app.contentResolver).registerInputStreamSupplier(it) { f.inputStream() }
            }
        }
        vm.addImages(uris)
        vm.type("看这两张")
        waitUntil { reply("看这两张") + "，附带 2 张图片" in vm.texts() }
        assertEquals(uris.map { it.toString() }, vm.currentMessages.value.single { it.content == "看这两张" }.imageDataUris)
        assertTrue(vm.selectedImageUris.value.isEmpty())
        val atts = lastFrame("看这两张").getAsJsonArray("attachments").map { it.asJsonObject }
        assertEquals(listOf("photo1.png", "photo2.png"), atts.map { it["filename"].asString })
        atts.forEachIndexed { i, a ->
            val url = "${BuildConfig.BASE_URL.trimEnd('/')}/api/v1/files/${a["file_id"].asString}/thumbnail"
            assertEquals(url, a["url"].asString)
            val stored = koinGet<OkHttpClient>().newCall(Request.Builder().url(url).build()).execute().body!!.bytes()
            assertTrue(stored.contentEquals(files[i].readBytes()))
        }
    }

    @Test fun voiceMessageIsRecordedSentAndAnswered() {
        val vm = chat()
        grantMic()
        feedTone()
        vm.startRecord()
        assertEquals(RecordState.RECORDING, vm.voiceRecordState.value)
        waitUntil { vm.voiceRecordDurationMs.value >= 1000 }
        vm.finishRecord()
        assertEquals(RecordState.IDLE, vm.voiceRecordState.value)
        waitUntil { vm.texts().any { it.startsWith("收到「语音消息") } }
        val transcript = vm.texts().last { Regex("语音消息 \\d+\\.\\d 秒").matches(it) }
        assertTrue(transcript.split(" ")[1].toDouble() >= 1.0)
        assertTrue(reply(transcript) in vm.texts())
        val frame = lastFrame("voice_input")
        assertEquals("voice_msg", frame["mode"].asString)
        assertEquals(MAIN, frame["session_id"].asString)
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.endsWith(".pcm") })
    }

    @Test fun clearingEmptiesTheListAlsoAfterRelaunch() {
        val vm = chat()
        vm.say("清空前说的")
        vm.clearLocalMessages()
        waitUntil { vm.currentMessages.value.isEmpty() }
        newVm()
        foreground()
        // The stand-in still holds the messages; the clear time keeps them out of both reloads.
        assertTrue(rows(MAIN).isEmpty())
    }

    @Test fun switchingToAnotherConversationAndDeletingIt() {
        val vm = chat()
        vm.say("主会话里说的")
        val other = createOnServer("另一个")
        vm.refreshMessages()
        waitUntil { listed().any { it.id == other } && !vm.isRefreshing.value }
        val createdAt = listed().single { it.id == other }.createdAt
        chatStarted(other) { vm.switchSession(other) }
        waitUntil { vm.currentMessages.value.isEmpty() }
        vm.say("另一个里说的")
        assertEquals(other, lastFrame("另一个里说的")["session_id"].asString)
        assertEquals("另一个" to createdAt, listed().single { it.id == other }.let { it.title to it.createdAt })
        // A late reply for the conversation left is kept there; the open one stays as it is.
        push("type" to "response", "content" to "迟到的回复", "message_id" to "late1", "session_id" to MAIN)
        waitUntil { rows(MAIN).any { it.id == "late1" } }
        assertEquals(other, repo.currentSessionId)
        assertTrue("另一个里说的" in rows(other).map { it.content } && listed().any { it.id == other })
        vm.switchSession(MAIN)
        waitUntil { "主会话里说的" in vm.texts() }
        assertFalse("另一个里说的" in vm.texts())
        vm.deleteConversation(other)
        waitUntil { listed().none { it.id == other } }
        waitUntil { runBlocking { koinGet<ApiService>().getSessions() }.body()!!.sessions!!.none { it.id == other } }
    }

    @Test fun serverErrorShowsAsSystemNoticeAndEndsStreaming() {
        val vm = chat()
        push("type" to "stream_start", "session_id" to MAIN)
        waitUntil { repo.isAssistantStreaming.value }
        push("type" to "error", "error" to "后端出错了")
        waitUntil { vm.currentMessages.value.any { it.role == "system" && it.msgType == "system_info" && it.content == "后端出错了" } }
        assertFalse(repo.isAssistantStreaming.value)
    }

    @Test fun emptyInputSendsNothing() {
        val vm = chat()
        val sent = stub.received.size
        vm.type("   ")
        repeat(10) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(sent, stub.received.size)
        assertTrue(vm.currentMessages.value.none { it.content.isBlank() })
    }

    @Test fun chatScreenSendsTypedTextAndShowsReply() {
        clearPrefs()
        login()
        chatStarted { launchMain() }
        compose.onNode(hasSetTextAction()).performTextInput("界面里打的字")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(reply("界面里打的字")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, compose.onAllNodesWithText("界面里打的字").fetchSemanticsNodes().size)
    }

    // ----- ChatRepositoryImpl.handleServerMessage rules, driven by raw frames

    @Test fun streamChunksAreJoinedAndBlankChatIsDropped() {
        val seen = repoOnline()
        push("type" to "stream_start", "message_id" to "st1", "session_id" to "s_join")
        push("type" to "stream_chunk", "content" to "流式", "session_id" to "s_join")
        push("type" to "stream_chunk", "content" to "拼接", "session_id" to "s_join")
        push("type" to "stream_end", "message_id" to "st1", "session_id" to "s_join")
        // A stream with no text ends silently; a blank message of another type still passes.
        push("type" to "stream_start", "message_id" to "b1", "session_id" to "s_join")
        push("type" to "stream_end", "message_id" to "b1", "session_id" to "s_join")
        push("type" to "thinking", "content" to " ", "message_id" to "t1", "session_id" to "s_join")
        waitUntil { seen.any { it.id == "t1" } }
        assertEquals(listOf("流式" to true, "流式拼接" to true, "流式拼接" to false),
            seen.filter { it.id == "st1" }.map { it.content to it.isStreaming })
        assertEquals(listOf("st1" to "流式拼接"), rows("s_join").map { it.id to it.content })
        assertTrue(seen.none { it.id == "b1" })
        assertFalse(repo.isAssistantStreaming.value)
    }

    @Test fun wrappersOfPiecesAlreadyShownAreDropped() {
        val seen = repoOnline()
        val s = "session_id" to "s_wrap"
        fun pieces(vararg c: String) = push("type" to "multi_message", s, "multi_messages" to c.map { mapOf("content" to it) })
        push("type" to "stream_start", "message_id" to "w1", s)
        pieces("第一段", "第二段")
        push("type" to "stream_end", "message_id" to "w1", "content" to "第一段\n第二段", s)
        push("type" to "stream_start", "message_id" to "w2", s)
        pieces("第三段")
        push("type" to "stream_end", "message_id" to "w2", "content" to "别的内容", s)
        // History replaces the session's rows; a message holding two others sent within 2 s of it
        // is dropped, the pieces stay.
        push("type" to "history_response", s, "messages" to listOf(
            mapOf("id" to "h1", "role" to "assistant", "content" to "甲", "timestamp" to 1000),
            mapOf("id" to "h2", "role" to "assistant", "content" to "乙", "timestamp" to 1500),
            mapOf("id" to "h3", "role" to "assistant", "content" to "甲，乙", "timestamp" to 1200)))
        waitUntil { rows("s_wrap").any { it.id == "h2" } }
        assertEquals(listOf("h1", "h2"), rows("s_wrap").map { it.id }.sorted())
        assertTrue(seen.map { it.content }.containsAll(listOf("第一段", "第二段", "第三段")))
        assertTrue(seen.none { it.id == "w1" || it.id == "h3" })
    }

    @Test fun sessionNamedByServerTakesOverLocalMessages() {
        repoOnline()
        // Sent again each second until handled: the same id is stored once.
        var last = 0L
        waitUntil {
            if (System.currentTimeMillis() - last > 1000) {
                last = System.currentTimeMillis()
                push("type" to "response", "content" to "旧会话里的话", "message_id" to "m1", "session_id" to "s_old")
            }
            rows("s_old").isNotEmpty()
        }
        push("type" to "response", "content" to "新会话开始", "message_id" to "m2", "session_id" to "s_new")
        waitUntil { rows("s_new").size == 2 }
        assertEquals(listOf("m1", "m2"), rows("s_new").map { it.id })
        assertTrue(rows("s_old").isEmpty())
        assertEquals("s_new", repo.currentSessionId)
        runBlocking {
            assertEquals(null, koinGet<ConversationDao>().getById("s_old"))
            assertEquals("s_new", prefs().getCurrentSessionId().first())
        }
    }
}
