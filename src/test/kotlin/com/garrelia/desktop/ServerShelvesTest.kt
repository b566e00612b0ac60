/*
 * Runs a local Python server from stubs/calibreweb over a temporary folder of two text books, and
 * drives a LibraryController against it. The initializer starts the server, reads its address from
 * the first line it prints and builds an account from that address. Each test adds the account,
 * and cleanUp removes it, stops the process and deletes the folder. The tests copy the server's
 * books onto a new shelf of this computer's library, upload a local book, and change a book's read
 * mark and shelves. The same job and action classes that the book page and browse pages call do
 * this work.
 */
package com.garrelia.desktop

import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.client.BookDetails
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.export.CopyTarget
import com.garrelia.core.export.DuplicatePolicy
import com.garrelia.core.export.ProgressTask
import com.garrelia.core.export.SendTarget
import com.garrelia.core.model.BookRecord
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/**
 * A Calibre-Web book's marks and shelves on its server, changed from its page and from the browse
 * pages; books copied from the server to this computer, and a book of this computer uploaded;
 * against the Calibre-Web stand-in (stubs/calibreweb) over a folder of two books.
 */
class ServerShelvesTest {
    private val dir: File = Files.createTempDirectory("cw-shelves").toFile()
    private val stub: Process
    private val base: String
    private val controller = LibraryController()

    init {
        File(dir, "Lighthouse Days.txt").writeText("The lighthouse keeper counted the waves.\n")
        File(dir, "Zeppelin Evening.txt").writeText("A quiet zeppelin drifted over the harbour.\n")
        val lines = LinkedBlockingQueue<String>()
        // Port 0 lets the server pick a free port. Its stderr is discarded, so only stdout says
        // how it started.
        stub = ProcessBuilder("python3", File("stubs/calibreweb/server.py").absolutePath, "--library", dir.path, "--port", "0", "--user", "ann:secret:admin")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Stdout is drained on a daemon thread, so the pipe never fills and the reader thread does
        // not keep the JVM running.
        Thread { stub.inputStream.bufferedReader().forEachLine { lines.put(it) } }.apply { isDaemon = true }.start()
        // Waits up to 20 seconds for the first line. If none comes, or it holds no address, the
        // process is destroyed and construction fails.
        base = Regex("listening on (http://\\S+)").find(lines.poll(20, TimeUnit.SECONDS).orEmpty())?.groupValues?.get(1)
            ?: run { stub.destroy(); fail("the stand-in did not start") }
    }

    /**
     * Declared after init, so base is already set when the account is created.
     */
    private val account = LibraryAccount.create(base, "ann", ConnectionSecurity.automatic)

    @AfterTest
    fun cleanUp() {
        // cleanUp runs after each test, which is why every test adds the account again.
        controller.removeAccount(account.id)
        stub.destroy()
        stub.waitFor(10, TimeUnit.SECONDS)
        dir.deleteRecursively()
    }

    /**
     * Needs the account added first, or sessionFor gives null and !! throws. Each record is tagged
     * with the account's id.
     */
    private suspend fun serverBooks(): List<BookRecord> =
        controller.sessionFor(account.id)!!.catalogClient.fetchFeed("$base/opds/new").entries
            .map { it.toBookRecord(base).copy(libraryID = account.id) }

    @Test
    fun `server books are copied onto a new shelf of this computer's library, and a second copy skips them`() = runBlocking<Unit> {
        controller.addAccount(account, "secret")
        controller.syncAllLibraries()
        val books = serverBooks()
        // Ids already in the local library, so copied books can be told apart from earlier ones.
        val before = controller.recentBooks.map { it.id }.toSet()
        // The duplicate policy is skip for both runs, and it decides the outcome of the second.
        val skip = mutableStateOf(DuplicatePolicy.skip)
        val first = ProgressTask("Copy to Library")
        // Copies both books to this device with the tag harbour, onto a new shelf named Copied.
        LibrarySearchAction(controller.store, first, books, CopyTarget.Device(), "harbour", SendTarget.New("Copied"), true, skip, mutableStateOf(true), mutableStateOf(false)).invoke()
        val copied = controller.recentBooks.filter { it.id !in before }
        try {
            // The task's problems become the failure message, so a failed copy shows why.
            assertEquals("2 of 2 books copied.", first.summary, first.problems.joinToString())
            assertEquals(setOf("Lighthouse Days", "Zeppelin Evening"), copied.map { it.title }.toSet())
            assertTrue(copied.all { "harbour" in it.tags })
            val shelf = controller.localShelves.single { it.name == "Copied" }
            assertEquals(copied.map { it.id }.toSet(), shelf.bookIDs.toSet())

            val second = ProgressTask("Copy to Library")
            // The second run has no tag and targets the existing shelf by id. With skip, both
            // books are found already present.
            LibrarySearchAction(controller.store, second, books, CopyTarget.Device(), "", SendTarget.Device(shelf.id), true, skip, mutableStateOf(true), mutableStateOf(false)).invoke()
            assertEquals("0 of 2 books copied; 2 there already were skipped.", second.summary)
            // No further local books appeared.
            assertEquals(copied.size, controller.recentBooks.count { it.id !in before })
        } finally {
            // Done in finally, so a failed assertion still removes the copies and the shelf from
            // the local library.
            copied.forEach { controller.removeBook(it) }
            controller.localShelves.filter { it.name == "Copied" }.forEach { controller.deleteShelf(it.id) }
        }
    }

    @Test
    fun `a book of this computer is uploaded to the server from its page`() = runBlocking<Unit> {
        controller.addAccount(account, "secret")
        // Remembered so finally can select it again; the upload runs with the server library
        // selected.
        val current = controller.currentLibraryId
        controller.selectLibrary(account.id)
        // The book's file lies under the temporary folder, so cleanUp removes it too.
        val file = File(dir, "upload/Paper Moons.txt").apply { parentFile.mkdirs(); writeText("Paper moons over a quiet sea.\n") }
        val local = controller.createRecordFromFile(file)
        val status = mutableStateOf<Pair<String, Boolean>?>(null)
        val busy = mutableStateOf(true)
        try {
            uploadResultLambda(controller, local, account.displayTitle, status, busy)
            // The expected status is the success text paired with false, and busy ends false.
            assertEquals("Uploaded to ${account.displayTitle}. The copy on this device is kept." to false, status.value)
            assertEquals(false, busy.value)
            // The upload is checked on the server itself, through its feed.
            assertTrue(serverBooks().any { it.title == "Paper Moons" })
        } finally {
            // Removes the record's own folder under the local directory.
            File(AppDirectories.localDir, local.id).deleteRecursively()
            controller.selectLibrary(current)
        }
    }

    @Test
    fun `a book is marked read, put on a new shelf and taken off, and the shelf is deleted`() = runBlocking<Unit> {
        controller.addAccount(account, "secret")
        // Searching for lighthouse must match exactly one book.
        val book = controller.sessionFor(account.id)!!.catalogClient.searchFeed("lighthouse").entries.single()
            .toBookRecord(base).let { it.copy(libraryID = account.id) }
        val details = mutableStateOf<BookDetails?>(null)
        val error = mutableStateOf<Pair<String, String>?>(null)
        val loading = mutableStateOf(true)

        // The job runs the toggle fetch with true, and the details it leaves must show the book as
        // read.
        RenameBookJob({ ToggleDetailsFetch(controller, true, book).runSuspend() }, "Read", details, error, loading).runSuspend()
        assertEquals(true, details.value!!.isRead)
        // The name is given with spaces around it. The assertion below expects it trimmed, with
        // the book on the shelf.
        CreateShelfJob(controller, "  Sea Books ", book, details, error, loading).runSuspend()
        val shelf = details.value!!.shelves.single()
        assertEquals("Sea Books" to true, shelf.name to shelf.holdsBook)
        // Fetching through the shelf toggles the book's place on it, so the book is now off the
        // shelf.
        BookDetailsLoadJob({ ShelfDetailsFetch(controller, shelf, book).runSuspend() }, details, error, loading).runSuspend()
        assertEquals(false, details.value!!.shelves.single().holdsBook)
        assertNull(error.value)

        // A book with no server behind it keeps its details and is told why.
        RenameBookJob({ ScopedDetailsFetch(controller, true, book.copy(libraryID = "gone")).runSuspend() }, "Archived", details, error, loading).runSuspend()
        assertEquals("Could not change “Archived”" to "Not connected to a server.", error.value)
        assertEquals(false, details.value!!.isArchived)

        // The browse page deletes the shelf and goes back.
        val navigation = NavigationState().apply { addItem(DesktopScreen.Shelf("x")) }
        val failed = mutableStateOf<String?>(null)
        // Invoked with this coroutine scope, it deletes the shelf by id from the account's
        // library.
        ListRefreshAction(controller, shelf.id, account.id, navigation, failed)(this)
        assertNull(failed.value)
        assertTrue(navigation.items.isEmpty())
        // The server now lists no shelves for the account.
        assertTrue(controller.listShelves(account.id).isEmpty())
    }
}
