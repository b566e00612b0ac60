/*
 * Runs the details form and the server shelf actions against a LibraryController for this
 * computer. The first test imports a text file, saves typed title, authors, series and a publisher
 * entry through LoadBookTask, then reads the book back. The second checks that a blank shelf name
 * or an unknown account leaves a message in the error state. In that case the reload counter stays
 * unchanged and the screen stays where it is.
 */
package com.garrelia.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The book details form and the server shelves' actions, on this computer's own library. */
class BookDetailsFormTest {
    /**
     * Recent books may already hold other entries, so the tests pick out theirs by id.
     */
    private val controller = LibraryController()

    @Test
    fun `the details form saves what was typed into a book of this computer`() = runBlocking<Unit> {
        val folder = Files.createTempDirectory("details-form").toFile()
        File(folder, "telling.txt").writeText("Once upon a time, again.\n")
        // The ids known before the import, so the imported book can be found as the single new
        // one.
        val before = controller.recentBooks.map { it.id }.toSet()
        BookImporter.scanFiles(controller, listOf(folder))
        // single throws unless the scan added exactly one book.
        val book = controller.recentBooks.single { it.id !in before }
        val manager = controller.metadataManager
        // The form starts from the metadata the manager already holds for the book.
        val source = mutableStateOf(manager.fetchMetadata(book))
        val entries = mutableStateListOf(TypedValueState("publisher", "Small Press"))

        // Arguments: manager, book, typed title, extra entries, metadata source, authors text,
        // series.
        LoadBookTask(
            manager, book, mutableStateOf("The Second Telling"), entries, source,
            mutableStateOf("Ann Writer & Bo Writer"), mutableStateOf("Tellings"),
        ).runSuspend(this)

        val saved = controller.recentBooks.single { it.id == book.id }
        assertEquals("The Second Telling", saved.title)
        // "&" splits the authors text, so Bo Writer appears as an author of its own.
        assertTrue("Bo Writer" in saved.authors, saved.authors.toString())
        assertEquals("Tellings", saved.series)
        assertEquals("Small Press", saved.publisher)
        // Removes the imported book, so it does not stay among the recent books.
        controller.removeBook(saved)
    }

    @Test
    fun `a server shelf without a name or a server is refused, and the list is not reloaded`() = runBlocking<Unit> {
        val reloads = mutableStateOf(0)
        val error = mutableStateOf<String?>(null)
        // The name is only spaces and the account does not exist. The action runs in this
        // coroutine scope and must leave reloads at zero.
        RetryCounterAction(controller, "   ", "no-such-account", reloads, error)(this)
        assertEquals(0, reloads.value)
        assertTrue(assertNotNull(error.value).contains("name"), error.value)

        error.value = null
        val navigation = NavigationState()
        // The shelf 7 of an unknown account cannot be deleted.
        ListRefreshAction(controller, 7, "no-such-account", navigation, error)(this)
        // Deleting a shelf of no server fails: the screen stays where it is, with the message.
        assertNotNull(error.value)
    }
}
