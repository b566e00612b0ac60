package com.garrelia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.export.CopyTarget
import com.garrelia.core.export.DuplicatePolicy
import com.garrelia.core.export.ProgressTask
import com.garrelia.core.export.SendTarget
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.BrowseSection
import com.garrelia.stubs.WebStandIns
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

/**
 * Faults: a failed online review request, a book copied onto a Calibre-Web shelf, the
 * order of Read Books with the goal's count, and files opened that are not books.
 */
class LibraryFaultsTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block runs
     * before controller is created below.
     */
    init {
        // Before the review client's HTTP client is made, so it trusts the stand-ins.
        WebStandIns.point()
    }

    private val controller = LibraryController()
    private val dir: File = Files.createTempDirectory("library-faults").toFile()
    private val books = mutableListOf<BookRecord>()

    @AfterTest
    fun cleanUp() {
        // For each tracked book, cleanUp removes it from the library, drops its saved place and
        // clears its finished mark.
        books.forEach { controller.removeBook(it); controller.markUnread(it.key); controller.updateReadingLog { log -> log.unmarkFinished(it.key) } }
        dir.deleteRecursively()
        // point runs once for each test instance, so restore runs after each test to match.
        WebStandIns.restore()
    }

    private fun libraryBook(title: String): BookRecord =
        BookRecord(id = "faults-" + UUID.randomUUID(), title = title, libraryID = "local:").also { controller.addBook(it); books += it }

    @Test
    fun `a failed online review request is passed over`() = runBlocking<Unit> {
        // The store knows the book by its ISBN, and has no reviews page for it (404).
        val book = BookRecord(id = "faults-" + UUID.randomUUID(), title = "Pride and Prejudice", identifiers = mapOf("isbn" to "9781900001014"))
        // Passed over means an empty list comes back and no exception is thrown.
        assertEquals(emptyList(), controller.reviewStore.fetchOnlineReviews(book))
    }

    @Test
    fun `a book copied to a Calibre-Web library goes on the shelf chosen`() = runBlocking<Unit> {
        val lines = LinkedBlockingQueue<String>()
        val stub = ProcessBuilder("python3", File("stubs/calibreweb/server.py").absolutePath, "--library", File(dir, "server").apply { mkdirs() }.path, "--port", "0", "--user", "ann:secret:admin")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Thread { stub.inputStream.bufferedReader().forEachLine { lines.put(it) } }.apply { isDaemon = true }.start()
        // Only the first line is read, for up to 20 seconds. poll gives null on timeout and
        // orEmpty turns that into no match, which stops the server and fails.
        val base = Regex("listening on (http://\\S+)").find(lines.poll(20, TimeUnit.SECONDS).orEmpty())?.groupValues?.get(1)
            ?: run { stub.destroy(); fail("the stand-in did not start") }
        val account = LibraryAccount.create(base, "ann", ConnectionSecurity.automatic)
        val file = File(dir, "Paper Moons.txt").apply { writeText("Paper moons over a quiet sea.\n") }
        val book = controller.createRecordFromFile(file).copy(title = "Paper Moons").also { controller.addBook(it); books += it }
        try {
            controller.addAccount(account, "secret")
            val task = ProgressTask("Copy to Library")
            // The single book is copied to the account's server onto a new shelf named Sea Books,
            // with duplicates set to skip.
            LibrarySearchAction(controller.store, task, listOf(book), CopyTarget.Server(account.id), "", SendTarget.New("Sea Books"), true, mutableStateOf(DuplicatePolicy.skip), mutableStateOf(true), mutableStateOf(false)).invoke()
            // Any problems are joined into the failure message.
            assertEquals("1 of 1 books copied.", task.summary, task.problems.joinToString())
            val session = controller.sessionFor(account.id)!!.catalogClient
            // The copy is found again by searching the server's feed, and its Calibre id fetches
            // the details whose Sea Books shelf must hold it.
            val copy = session.searchFeed("Paper Moons").entries.single().toBookRecord(base)
            val shelf = session.fetchBookDetails(copy.calibreId!!).shelves.single { it.name == "Sea Books" }
            assertTrue(shelf.holdsBook)
        } finally {
            // The account is removed before the server is stopped, and the wait lets the process
            // exit.
            controller.removeAccount(account.id)
            stub.destroy()
            stub.waitFor(10, TimeUnit.SECONDS)
        }
    }

    @Test
    fun `books marked as finished count toward the year at once, and Read Books lists the last finished first`() {
        val first = libraryBook("Amber Harbour")
        val later = libraryBook("Beacon Street")
        controller.markBookRead(first)
        // The 20 ms gap gives the two books different finish times, so their order is fixed.
        Thread.sleep(20)
        controller.markBookRead(later)
        // The reading log, which the goal card counts, has both.
        assertTrue(controller.readingLog.isFinished(first.key) && controller.readingLog.isFinished(later.key))

        // The scene is 4000 pixels tall, leaving room for both rows to be drawn.
        val scene = ImageComposeScene(1200, 4000) {
            CompositionLocalProvider(LocalAppState provides controller, LocalActions provides NavigationState()) { LibrarySectionScreen("", BrowseSection.read) }
        }
        val texts = try {
            scene.render()
            // Walks the unmerged tree depth first and collects every Text value in tree order.
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            scene.semanticsOwners.flatMap { texts(it.unmergedRootSemanticsNode) }
        } finally {
            scene.close()
        }
        // distinct keeps each title's first appearance, so the list shows the order in which the
        // titles appear on screen.
        assertEquals(listOf("Beacon Street", "Amber Harbour"), texts.filter { it == "Amber Harbour" || it == "Beacon Street" }.distinct())
    }

    @Test
    fun `fonts, themes, subtitles and clippings opened wait in Imported Files`() {
        val names = listOf("Serif Sample.ttf", "Night.crtheme", "Film.srt", "My Clippings.txt")
        // Each file holds only x, so its name alone decides where it goes.
        val files = names.map { File(dir, it).apply { writeText("x") } }
        BookImporter.addFiles(controller, files)
        // Only the items whose names match the four files opened are taken, and they are deleted
        // afterwards.
        val waiting = controller.libraryRepository.items.value.filter { it.name in names }
        try {
            assertEquals(names.toSet(), waiting.map { it.name }.toSet())
        } finally {
            waiting.forEach { controller.libraryRepository.deleteItem(it) }
        }
    }
}
