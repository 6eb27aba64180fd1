package top.beltanix.cyrene

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import top.beltanix.cyrene.data.local.CyreneDatabase
import top.beltanix.cyrene.data.local.entity.ConversationEntity
import top.beltanix.cyrene.data.local.entity.MessageEntity
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl
import top.beltanix.cyrene.domain.model.Message
import top.beltanix.cyrene.domain.repository.AuthRepository
import top.beltanix.cyrene.service.WebSocketService
import top.beltanix.cyrene.util.RuntimeLog
import top.beltanix.cyrene.viewmodel.ChatViewModel

/** Issue 3: preferences and the Room store, through the app's own classes against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    init { TestBackend.stub }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    /** A new chat view model, once it has loaded its session from the server and its socket is up. */
    private fun chatViewModel(): ChatViewModel {
        val since = System.currentTimeMillis()
        return GlobalContext.get().get<ChatViewModel>().also {
            waitUntil {
                RuntimeLog.entries.value.any { e -> e.timestamp >= since && e.tag == "loadMessages" } &&
                    koinGet<WebSocketService>().isConnected.value
            }
        }
    }

    /** Sends through the view model and waits for the stand-in's reply; returns (sent, reply). */
    private fun ChatViewModel.say(text: String): Pair<Message, Message> {
        onInputChanged(text)
        sendMessage()
        waitUntil(15_000) { currentMessages.value.any { it.role == "assistant" && text in it.content } }
        return currentMessages.value.first { it.content == text } to
            currentMessages.value.first { it.role == "assistant" && text in it.content }
    }

    @Test fun storedTokenDecidesStartRoute() {
        clearPrefs()
        val auth = koinGet<AuthRepository>()
        assertFalse(runBlocking { auth.isLoggedIn() })
        login()
        assertTrue(runBlocking { auth.isLoggedIn() })
        runBlocking { auth.logout() }
        assertFalse(runBlocking { auth.isLoggedIn() })
        login()
        val since = System.currentTimeMillis()
        launchMain()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("对话").assertExists()
        // The main screen's view models edit the DataStore on the main thread: let them finish.
        waitUntil {
            RuntimeLog.entries.value.any { it.timestamp >= since && it.tag == "loadMessages" } &&
                runBlocking { prefs().profileUserId.first() } == "u_1"
        }
    }

    @Test fun clientIdIsGeneratedOnceAndSentOnEveryConnect(): Unit = runBlocking {
        clearPrefs()
        login()
        val first = koinGet<WebSocketService>()
        first.connect(null)
        val id = first.clientId
        assertTrue(id.startsWith("cl_"))
        assertEquals(id, prefs().getClientId().first())
        waitUntil { TestBackend.stub.clients.any { it.clientId == id } }
        first.disconnect()
        // A later connect (here a fresh service, as after a restart) reuses the stored id.
        val again = WebSocketService(prefs())
        again.connect(null)
        assertEquals(id, again.clientId)
        waitUntil { again.isConnected.value }
        again.sendMessage("client id check", "cid_session")
        waitUntil { TestBackend.stub.received.any { "client id check" in it && "\"client_id\":\"$id\"" in it } }
        again.disconnect()
    }

    @Test fun messagesAreStoredPerConversationAndShowInANewViewModel() {
        clearPrefs()
        login()
        val (sent, reply) = chatViewModel().say("stored ${System.nanoTime()}")
        val second = chatViewModel()
        waitUntil { second.currentMessages.value.map { it.id }.containsAll(listOf(sent.id, reply.id)) }
        assertTrue(second.currentMessages.value.all { it.conversationId == sent.conversationId })
    }

    @Test fun clearEmptiesListAndServerReloadSkipsOlderMessages() {
        clearPrefs()
        login()
        val vm = chatViewModel()
        val repo = koinGet<ChatRepositoryImpl>()
        val sid = repo.currentSessionId!!
        val before = vm.say("before clear ${System.nanoTime()}").first.content

        vm.clearLocalMessages()
        waitUntil { vm.currentMessages.value.isEmpty() }
        assertTrue(runBlocking { repo.getMessages(sid).first() }.isEmpty())

        Thread.sleep(5)
        val after = vm.say("after clear ${System.nanoTime()}").first.content
        val reloaded = runBlocking { repo.loadMessagesFromServer(sid) }.map { it.content }
        assertTrue(reloaded.any { after in it })
        assertFalse(reloaded.any { before in it })
    }

    @Test fun daoRules(): Unit = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(app, CyreneDatabase::class.java).allowMainThreadQueries().build()
        val conversations = db.conversationDao()
        val messages = db.messageDao()
        listOf("a" to 1L, "b" to 3L, "c" to 2L).forEach { (id, t) ->
            conversations.upsert(ConversationEntity(id, id, null, null, t, t))
        }
        assertEquals(listOf("b", "c", "a"), conversations.getAll().first().map { it.id })
        conversations.deleteById("c")
        assertEquals(listOf("b", "a"), conversations.getAll().first().map { it.id })

        messages.upsert(MessageEntity("m2", "old", "assistant", "two", "chat", 20))
        messages.upsert(MessageEntity("m1", "old", "user", "one", "chat", 10))
        messages.upsert(MessageEntity("x", "other", "user", "x", "chat", 5))
        messages.migrateConversationId("old", "new")
        assertTrue(messages.getByConversation("old").first().isEmpty())
        assertEquals(listOf("m1", "m2"), messages.getByConversation("new").first().map { it.id })
        messages.deleteById("m1")
        assertEquals(listOf("m2"), messages.getByConversation("new").first().map { it.id })
        assertEquals(listOf("x"), messages.getByConversation("other").first().map { it.id })
        db.close()
    }
}
