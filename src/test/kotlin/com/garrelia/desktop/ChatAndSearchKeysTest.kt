package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garrelia.core.readers.ClubAdminApi
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.OutgoingMessage
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.search.SearchScopeOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * A chat gone to at a message from its history, against the readers' stand-in (stubs/readers), and
 * the search shortcut with the words typed after it.
 */
class ChatAndSearchKeysTest {
    private val log = LinkedBlockingQueue<String>()
    private val stub: Process = ProcessBuilder("python3", File("stubs/readers/server.py").absolutePath, "--port", "0", "--superuser", "ann@example.test")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start().also { process ->
            Thread { process.inputStream.bufferedReader().forEachLine { log.put(it) } }.apply { isDaemon = true }.start()
        }
    private val base: String = Regex("http://127\\.0\\.0\\.1:\\d+")
        .find(log.poll(20, TimeUnit.SECONDS).orEmpty())?.value ?: run { stub.destroy(); error("the stand-in did not start") }

    // The program's own session reads the service's address when it is first made.
    private val controller = run {
        System.setProperty("garrelia.server", base)
        LibraryController()
    }
    private val ann = controller.readersSession
    private val nav = NavigationState()

    @AfterTest
    fun stop() {
        ann.logout()
        File(AppDirectories.stateDir, "Readers").deleteRecursively()
        stub.destroy()
        stub.waitFor(10, TimeUnit.SECONDS)
    }

    /** [content] drawn as the program draws it, for [steps] to use; its effects run on this thread between the frames. */
    private suspend fun <T> onScreen(content: @Composable () -> Unit, steps: suspend ImageComposeScene.() -> T): T {
        val scene = ImageComposeScene(1200, 900, coroutineContext = currentCoroutineContext()[ContinuationInterceptor]!!) {
            CompositionLocalProvider(LocalAppState provides controller, LocalActions provides nav) { content() }
        }
        try {
            return scene.steps()
        } finally {
            scene.close()
        }
    }

    /** What is on screen once drawn for [millis] and [done] holds of it. */
    private suspend fun ImageComposeScene.shown(millis: Long = 0, done: (List<SemanticsNode>) -> Boolean = { true }): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        val start = System.currentTimeMillis()
        while (true) {
            render()
            val nodes = semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
            val waited = System.currentTimeMillis() - start
            if (waited >= millis && done(nodes)) return nodes
            check(waited < millis + 10_000) { "the screen never showed what was waited for" }
            delay(50)
        }
    }

    /** Whether [words] are drawn: the rows a list keeps for later are not. */
    private fun List<SemanticsNode>.says(words: String) =
        any { node -> node.layoutInfo.isPlaced && node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == words } }

    /** Ann, signed up, with a club of her own. */
    private suspend fun signedUpClub(): ReadersClub {
        assertTrue(ann.signUp("Ann", "ann@example.test", "Secret 1"))
        val code = generateSequence { log.poll(10, TimeUnit.SECONDS) }.firstNotNullOf { Regex("sign-up code (\\d{6})").find(it) }
        assertTrue(ann.verifyCode(code.groupValues[1]))
        ClubAdminApi.createClub(ann.client, "Harbour Readers", "One chapter a week", true, true, null)
        ann.refreshClubs()
        return ann.clubs.single()
    }

    @Test
    fun `a chat gone to at a message stays there when the messages on their way out change`() = runBlocking {
        val club = signedUpClub()
        val chat = MessageTarget.Club(club.id)
        // The chat as kept on this computer when it was last shown.
        ann.saveMessages((1..40).map { ReadersMessage(id = it, text = "Day $it", club = club.id) }, chat)
        val stayed = onScreen({ ChatScreen(chat, club.name, 5) }) {
            shown { it.says("Day 5") && !it.says("Day 1") }
            // A message to another chat goes into the queue, and fails there; nothing new comes here.
            ann.enqueueMessage(OutgoingMessage.MessageContent.Words("Hello"), MessageTarget.Friend(999)) { throw IOException("refused") }
            shown(1_500).let { it.says("Day 5") && !it.says("Day 40") }
        }
        assertTrue(stayed)
    }

    @Test
    fun `a new message after going to a day older than the kept messages shows at the list's end`() = runBlocking {
        val club = signedUpClub()
        val chat = MessageTarget.Club(club.id)
        // Days 1-30 are in the history here, the chat keeps only 21-30; the server holds the same thirty.
        ann.saveMessages((1..20).map { ReadersMessage(id = it, text = "Day $it", club = club.id) }, chat)
        ann.saveMessages((21..30).map { ReadersMessage(id = it, text = "Day $it", club = club.id) }, chat)
        for (day in 1..30) ann.client.sendMessage("Day $day", chat)
        val newest = onScreen({ ChatScreen(chat, club.name, 5) }) {
            shown { it.says("Day 5") }
            ann.client.sendMessage("Back on the harbour", chat)
            shown(5_000).let { it.says("Back on the harbour") && !it.says("Day 5") }
        }
        assertTrue(newest)
    }

    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    @Test
    fun `the words typed after the search shortcut go into the search field`() = runBlocking {
        val keys = KeyEventFilter(controller, ShortcutHost({ emptyList() }, {}), FullscreenController(), nav)
        val field = onScreen({ SearchScreen(SearchScopeOptions.SearchMode.search) }) {
            shown()
            assertTrue(keys(KeyEvent(Key.F, KeyEventType.KeyDown, isCtrlPressed = true)))
            shown(300)
            for (letter in "dune") {
                val typed = java.awt.event.KeyEvent(java.awt.Canvas(), java.awt.event.KeyEvent.KEY_TYPED, 0L, 0, java.awt.event.KeyEvent.VK_UNDEFINED, letter)
                sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, letter.code, nativeEvent = typed))
            }
            shown(300).single { SemanticsProperties.EditableText in it.config }.config[SemanticsProperties.EditableText].text
        }
        assertEquals("dune", field)
    }
}
