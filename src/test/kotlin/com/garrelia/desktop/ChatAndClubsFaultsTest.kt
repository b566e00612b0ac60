package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.readers.ChapterIndex
import com.garrelia.core.readers.ClubAdminApi
import com.garrelia.core.readers.ClubBook
import com.garrelia.core.readers.ClubCopyKey
import com.garrelia.core.readers.ClubNote
import com.garrelia.core.readers.ClubReadingApi
import com.garrelia.core.readers.ClubReadingManager
import com.garrelia.core.readers.ClubReadingMemory
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.PollApi
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReaderRepository
import com.garrelia.core.readers.ReadersPerson
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Chat and clubs as the reader meets them on screen, against the readers' stand-in (stubs/readers),
 * Ann its superuser: the box after a suggestion is chosen, the invitations a reader's page offers,
 * going to a date in a chat's history, leaving a club, and members' notes in a book read together.
 */
class ChatAndClubsFaultsTest {
    private val log = LinkedBlockingQueue<String>()
    private val stub: Process = ProcessBuilder(
        "python3", File("stubs/readers/server.py").absolutePath, "--port", "0", "--superuser", "ann@example.test",
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start().also { process ->
        Thread { process.inputStream.bufferedReader().forEachLine { log.put(it) } }.apply { isDaemon = true }.start()
    }
    private val base: String = Regex("http://127\\.0\\.0\\.1:\\d+")
        .find(log.poll(20, TimeUnit.SECONDS).orEmpty())?.value ?: run { stub.destroy(); error("the stand-in did not start") }

    // The program's own session, Ann's, reads the service's address when it is first made.
    private val controller = run {
        System.setProperty("garrelia.server", base)
        LibraryController()
    }
    private val ann = controller.readersSession
    private val nav = NavigationState()
    private val folder = Files.createTempDirectory("chat-clubs").toFile()

    @AfterTest
    fun stop() {
        ann.logout()
        // The chats kept on this computer go with the stand-in that held them.
        File(AppDirectories.stateDir, "Readers").deleteRecursively()
        stub.destroy()
        stub.waitFor(10, TimeUnit.SECONDS)
        folder.deleteRecursively()
    }

    /** Another reader on a computer of their own. */
    private fun reader(name: String) = File(folder, name).let { ReadersSession(it, SecretsStore(it), base, FixedMachine(name)) }

    private class FixedMachine(override val title: String?) : Labeled

    /** Opens an account with the code the stand-in "mailed". */
    private suspend fun signUp(session: ReadersSession, name: String) {
        val email = "${name.lowercase()}@example.test"
        assertTrue(session.signUp(name, email, "Secret 1"))
        val line = Regex("mail to ${Regex.escape(email)}: \\S+ code (\\d{6})")
        while (true) {
            val next = log.poll(10, TimeUnit.SECONDS) ?: error("no code was mailed to $email")
            line.find(next)?.let { assertTrue(session.verifyCode(it.groupValues[1])); return }
        }
    }

    /** Ann's club, as the clubs list (without its members) has it. */
    private suspend fun harbourReaders(): ReadersClub {
        signUp(ann, "Ann")
        ClubAdminApi.createClub(ann.client, "Harbour Readers", "One chapter a week", true, true, null)
        ann.refreshClubs()
        return ann.clubs.single()
    }

    /** [content] drawn as the program draws it, for [steps] to look at and use. */
    private fun <T> onScreen(content: @Composable () -> Unit, steps: Screen.() -> T): T {
        val scene = ImageComposeScene(1200, 900) {
            CompositionLocalProvider(LocalAppState provides controller, LocalActions provides nav) { content() }
        }
        try {
            return Screen(scene).steps()
        } finally {
            scene.close()
        }
    }

    private class Screen(private val scene: ImageComposeScene) {
        /** What is on screen once [done] holds of it, ten seconds at most. */
        fun nodesWhen(done: (List<SemanticsNode>) -> Boolean = { true }): List<SemanticsNode> {
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                scene.render()
                val nodes = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
                if (done(nodes)) return nodes
                check(System.currentTimeMillis() < end) { "the screen never showed what was waited for" }
                Thread.sleep(50)
            }
        }
    }

    private fun SemanticsNode.says(words: String): Boolean =
        config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == words } || children.any { it.says(words) }

    private fun List<SemanticsNode>.click(words: String) =
        last { SemanticsActions.OnClick in it.config && it.says(words) }.config[SemanticsActions.OnClick].action!!()

    private fun List<SemanticsNode>.boxes() = filter { SemanticsProperties.EditableText in it.config }

    @Test
    fun `a word typed after a chosen suggestion follows the space the suggestion ends in`() = runBlocking {
        val club = harbourReaders()
        val box = onScreen({ ChatScreen(MessageTarget.Club(club.id), club.name, null) }) {
            nodesWhen { it.boxes().isNotEmpty() }.boxes().single().config[SemanticsActions.SetText].action!!(AnnotatedString("%Har"))
            nodesWhen { nodes -> nodes.any { it.says("%Harbour Readers") } }.click("%Harbour Readers")
            // Typed on: the words go where the caret is.
            nodesWhen().boxes().single().config[SemanticsActions.InsertTextAtCursor].action!!(AnnotatedString("#"))
            nodesWhen().boxes().single().config[SemanticsProperties.EditableText].text
        }
        assertEquals("%Harbour Readers #", box)
    }

    @Test
    fun `a reader's page offers to invite them only to the clubs the reader runs that they are not in`() = runBlocking {
        val club = harbourReaders()
        val bob = reader("Bob").also { signUp(it, "Bob") }.user!!
        val cara = reader("Cara").also { signUp(it, "Cara") }.user!!
        ClubAdminApi.addMember(ann.client, bob.email, "member", club.id)
        ann.refreshClubs()
        val invite = "Invite to “Harbour Readers”"
        // Cara is not in the club: her page offers it, once the club's members are known.
        onScreen({ memberScreen(ReadersPerson(cara.id, cara.name), null, null) }) { nodesWhen { nodes -> nodes.any { it.says(invite) } } }
        val offeredToBob = onScreen({ memberScreen(ReadersPerson(bob.id, bob.name), club.name, club) }) { nodesWhen().any { it.says(invite) } }
        assertFalse(offeredToBob)
    }

    @Test
    fun `inviting a reader to one of two clubs greys that club's invitation on their page and no other`() = runBlocking {
        harbourReaders()
        ClubAdminApi.createClub(ann.client, "Quiet Owls", "", true, true, null)
        ann.refreshClubs()
        // Bob's id is the Quiet Owls' id: the invited set once held his, and greyed that club.
        val bob = reader("Bob").also { signUp(it, "Bob") }.user!!
        val greyed = onScreen({ memberScreen(ReadersPerson(bob.id, bob.name), null, null) }) {
            nodesWhen { nodes -> nodes.any { it.says("Invite to “Quiet Owls”") } }.click("Invite to “Harbour Readers”")
            val nodes = nodesWhen { nodes -> nodes.any { it.says("Invited Bob to “Harbour Readers”.") } }
            nodes.filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled in it.config }
                .flatMap { node -> listOf("Harbour Readers", "Quiet Owls").filter { node.says("Invite to “$it”") } }
        }
        assertEquals(listOf("Harbour Readers"), greyed)
    }

    @Test
    fun `the club's Invite Friends offers no friend who is a member`() = runBlocking {
        val club = harbourReaders()
        val friends = listOf("Bob", "Cara").map { name -> reader(name).also { signUp(it, name) } }
        // Asked both ways, each is Ann's friend; Bob is in the club, Cara is not.
        friends.forEach { ann.client.sendFriendRequestByEmail(it.user!!.email); it.client.sendFriendRequestByEmail("ann@example.test") }
        ClubAdminApi.addMember(ann.client, friends[0].user!!.email, "member", club.id)
        ann.refreshSocial()
        val offered = onScreen({ ChatScreen(MessageTarget.Club(club.id), club.name, null) }) {
            nodesWhen { nodes -> nodes.any { it.says("About the Club") } }.click("About the Club")
            nodesWhen { nodes -> nodes.any { it.says("Invite Friends…") } }.click("Invite Friends…")
            val nodes = nodesWhen { nodes -> nodes.any { it.says("Cara") } }
            listOf("Bob", "Cara").filter { name -> nodes.any { it.says(name) } }
        }
        assertEquals(listOf("Cara"), offered)
    }

    @Test
    fun `leaving a club closes its page and takes it from the reader's clubs`() = runBlocking(Dispatchers.Main) {
        val club = harbourReaders()
        nav.addItem(DesktopScreen.Chat(MessageTarget.Club(club.id), club.name, null))
        onScreen({ ChatScreen(MessageTarget.Club(club.id), club.name, null) }) {
            nodesWhen { nodes -> nodes.any { it.says("About the Club") } }.click("About the Club")
            nodesWhen { nodes -> nodes.any { it.says("Leave the Club") } }.click("Leave the Club")
            // The confirm button, said the same, is drawn last, over the club's dialog.
            nodesWhen { nodes -> nodes.count { SemanticsActions.OnClick in it.config && it.says("Leave the Club") } == 2 }.click("Leave the Club")
            nodesWhen { nav.items.isEmpty() }
        }
        assertEquals(emptyList(), ann.clubs)
    }

    @Test
    fun `a poll in a club's chat is drawn with its answers`() = runBlocking {
        val club = harbourReaders()
        PollApi.createPoll(ann.client, club.id, "Which book next?", listOf("Persuasion", "Emma"), false, null)
        val shown = onScreen({ ChatScreen(MessageTarget.Club(club.id), club.name, null) }) {
            nodesWhen { nodes -> nodes.any { it.says("Persuasion") } }.any { it.says("Emma") }
        }
        assertTrue(shown)
    }

    @Test
    fun `a date in a chat's history opens the chat at the first message on or after it`() = runBlocking {
        val club = harbourReaders()
        val chat = MessageTarget.Club(club.id)
        // The history on this computer: a message at noon each day from March 1st.
        val noon = { day: Int -> LocalDate.of(2026, 3, day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toString() }
        ann.messageStore.database()!!.saveMessages((1..5).map { ReadersMessage(id = it, text = "Day $it", at = noon(it), club = club.id) }, chat)
        onScreen({ ChatHistoryScreen(chat, club.name, "") }) {
            nodesWhen { it.boxes().size == 2 }.boxes().last().config[SemanticsActions.SetText].action!!(AnnotatedString("2026-03-03"))
            nodesWhen().click("Go")
            nodesWhen { nav.items.isNotEmpty() }
        }
        assertEquals(DesktopScreen.Chat(chat, club.name, 3), nav.items.last())
    }

    @Test
    fun `a member's note is drawn once the reader's place reaches it, without opening the book again`() = runBlocking {
        val club = harbourReaders()
        val bob = reader("Bob").also { signUp(it, "Bob") }
        ClubAdminApi.addMember(ann.client, bob.user!!.email, "member", club.id)
        val authors = listOf("Mary Shore")
        ClubReadingApi.chooseClubBook(ann.client, club.id, "The Harbour Book", authors, listOf(ClubBook.Chapter("One", 0.0), ClubBook.Chapter("Two", 0.5)))
        // Ann's note in chapter two, 60% into the book: the club hands it to those who read that far.
        val note = ClubNote.SharedNote("n1", 0.6, "harbour wall", null, "", "yellow", null, 0, 0)
        ClubReadingApi.updateClubNotes(ann.client, club.id, listOf(note), emptyList())
        val copy = ClubCopyKey("harbour", BookFormat.epub)
        val book = object : ReaderRepository {
            override fun searchBooks(query: String) = emptyList<ClubCopyKey>()
            override suspend fun fetchDetails(book: ClubCopyKey) =
                ChapterIndex(listOf("one.html", "two.html"), listOf("a".repeat(100), "b".repeat(20) + "harbour wall" + "b".repeat(68)))
            override fun loadNotes(book: ClubCopyKey) = emptyList<ReadingNote>()
        }
        val scope = CoroutineScope(Dispatchers.Default)
        val reading = ClubReadingManager({ bob.client }, { bob.user?.id }, book, scope, ClubReadingMemory(), {}, {})
        try {
            // Bob opens the book at its start: nothing of chapter two yet.
            reading.uploadNotes(copy, "The Harbour Book", authors)
            assertTrue(reading.getNotesFor(copy).isEmpty())
            // He reads on into chapter two, the book still open.
            reading.schedulePageSync("The Harbour Book", authors, 0.7)
            withTimeout(10_000) { while (reading.getNotesFor(copy).isEmpty()) delay(50) }
            assertEquals(listOf("harbour wall"), reading.getNotesFor(copy).map { it.quote })
        } finally {
            scope.cancel()
        }
    }
}
