/*
 * Drives LibraryController's reader session inside an ImageComposeScene. It opens a generated PDF
 * or EPUB, clicks controls found by content description, then hands the session Escape, or the
 * window's key filter Space, to see whether the open menu or picker keeps the key. The other tests
 * play, restart, seek and rename a RecordingController recording made from a short tone in a
 * RecordingStore under the app's data folder. After each test the session is closed and the
 * temporary folder deleted; the recording tests also delete their store's folder in finally.
 */
package com.garrelia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garrelia.core.markup.RecordingStore
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.desktop.MediaTestFiles.waitFor
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/** Escape with a reader's menu open closes the menu alone; a voice recording of the markup plays again. */
class EscapeAndRecordingTest {
    /**
     * One controller per test instance; cleanUp closes whatever session it still holds.
     */
    private val app = LibraryController()
    private val dir = createTempDirectory("escape-recording").toFile()

    @AfterTest
    fun cleanUp() {
        app.closeSession()
        dir.deleteRecursively()
    }

    private fun open(file: File, format: BookFormat) {
        // The id is prefixed with the file name, and the one BookFile carries the format's
        // upper-cased name and the file's URI; openBook opens that first file.
        val book = BookRecord(id = "escape-" + file.name, title = file.name, files = listOf(BookFile(format.name.uppercase(), format, file.toURI().toString())))
        app.openBook(book, book.files[0])
    }

    /** The reader session drawn as the window draws it, [width] wide. */
    private fun <T> reader(width: Int, use: ImageComposeScene.() -> T): T {
        // Draws nothing while app.currentScreen is null, so a session must be open before the
        // scene is made.
        val scene = ImageComposeScene(width, 900) {
            CompositionLocalProvider(LocalAppState provides app) { app.currentScreen?.let { SessionScreen(it) } }
        }
        // The scene is closed even when use throws.
        return try { scene.use() } finally { scene.close() }
    }

    private fun ImageComposeScene.nodes(): List<SemanticsNode> {
        // Flattens each owner's unmerged tree, parent before children, so nested nodes keep their
        // own properties.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
    }

    /**
     * A node matches when it or any descendant carries the label in its content description, e.g.
     * a button whose icon holds the label.
     */
    private fun SemanticsNode.named(label: String): Boolean =
        config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true || children.any { it.named(label) }

    /** Clicks the control named [label], once it shows. */
    private fun ImageComposeScene.click(label: String) {
        // Polls for up to 20 seconds, rendering every 50 ms, before failing with the label's name.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            render()
            // With several matches the last in nodes() order is taken.
            val button = nodes().lastOrNull { SemanticsActions.OnClick in it.config && it.named(label) }
            if (button != null) {
                // Calls the click action directly, then renders once so its state change is drawn.
                button.config[SemanticsActions.OnClick].action?.invoke()
                render()
                return
            }
            check(System.currentTimeMillis() < end) { "no $label" }
            Thread.sleep(50)
        }
    }

    /** An EPUB of one paragraph. */
    private fun flowEpub() = File(dir, "flow.epub").also { epub ->
        ZipOutputStream(epub.outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            // The container points at content.opf, whose spine holds the one text.html page.
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            put("content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>Flow</dc:title></metadata><manifest><item id="text" href="text.html" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="text"/></spine></package>""")
            put("text.html", "<html><body><p>The mill stood by the river.</p></body></html>")
        }
    }

    /** Escape as the window's key filter hands it to the reader session: true when taken. */
    @OptIn(InternalComposeUiApi::class)
    private fun escape(): Boolean = app.readerSession!!.handleKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown))

    @Test
    fun `Escape with the pen's colour menu, the top bar's overflow menu, the read-aloud menu or the pair's menu open is the menu's, and the books stay open`() {
        val pdf = File(dir, "pages.pdf")
        // Two blank pages saved with PDFBox.
        PDDocument().use { doc -> repeat(2) { doc.addPage(PDPage()) }; doc.save(pdf) }
        open(pdf, BookFormat.pdf)
        reader(1400) {
            click("Markup")
            click("Colours")
            // False means the session did not take Escape; a non-null screen shows the book is
            // still open.
            assertFalse(escape())
            assertNotNull(app.currentScreen)
        }
        // Closes the PDF before the EPUB is opened in a new session.
        app.closeSession()

        val epub = flowEpub()
        open(epub, BookFormat.epub)
        // Too narrow for all of the top bar's entries, the rest go to its overflow (⋯) menu.
        reader(500) {
            click("More")
            assertFalse(escape())
            assertNotNull(app.currentScreen)
        }
        // The read-aloud ▾ menu, which keeps its open state to itself.
        reader(1400) {
            click("Read Aloud Options")
            assertFalse(escape())
            assertNotNull(app.currentScreen)
        }
        // Two books beside each other: the pair's menu open, Escape keeps both.
        app.readerSession!!.openBook(BookRecord(id = "escape-beside", title = "Beside", files = listOf(BookFile("EPUB", BookFormat.epub, epub.toURI().toString()))))
        reader(1400) {
            click("Two Books")
            assertFalse(escape())
            assertEquals(2, app.readerSession!!.books.size)
        }
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `a space typed into the book picker's search over an open book is the field's, not the book's`() = runBlocking(Dispatchers.Main) {
        open(flowEpub(), BookFormat.epub)
        // The window's key filter, with a shortcut host that offers no shortcuts.
        val keys = KeyEventFilter(app, ShortcutHost({ emptyList() }, {}), FullscreenController(), NavigationState())
        val space = KeyEvent(Key.Spacebar, KeyEventType.KeyDown)
        reader(1400) {
            // The picker as ▥'s Read Another Book Beside… opens it, its search field holding the keys.
            app.readerSession!!.openBookPicker(true)
            render()
            // False: the filter did not consume the space while the picker was open.
            assertFalse(keys(space), "the space went to the book behind the picker")
            // The picker closed, the space turns the book again.
            app.readerSession!!.openBookPicker(false)
            render()
            // With the picker closed the filter takes the space again.
            assertTrue(keys(space))
        }
    }

    @Test
    fun `a recording played to its end plays again, from where it is dragged to`() {
        // The book id includes the temporary folder's name, so this store does not collide with
        // other entries in the shared data folder.
        val book = "recording-" + dir.name
        val store = RecordingStore(File(AppDirectories.dataDir, "MarkupRecordings"), bookId = book, format = "pdf")
        store.addRecording("VOICE", "Voice", 0.0)
        // A tone of 0.6 seconds is written as the recording's audio, and the same length is
        // recorded as its duration.
        MediaTestFiles.tone(store.audioFile("VOICE"), 0.6)
        store.updateDuration("VOICE", 0.6)
        val audio = RecordingController(book, "pdf")
        try {
            audio.playRecording(audio.recordings.single())
            // A position past 0.2 shows playback moving; the next wait is for it to reach the end.
            assertTrue(waitFor { audio.position > 0.2 })
            assertTrue(waitFor { !audio.isPlaying })
            // Play again: it plays through once more.
            audio.togglePlayback()
            // Toggling after the end restarts near the start: a position under 0.3, not the 0.6 it
            // ended at.
            assertTrue(waitFor { audio.isPlaying && audio.position < 0.3 })
            assertTrue(waitFor { !audio.isPlaying })
            // Dragged back to the start, it plays from there.
            audio.seekTo(0.0)
            audio.togglePlayback()
            assertTrue(waitFor { audio.position > 0.2 })
            assertTrue(waitFor { !audio.isPlaying })
        } finally {
            // Stops playback even when an assertion fails, then removes the recordings.
            audio.stopAll()
            store.dir.deleteRecursively()
        }
    }

    @Test
    fun `a recording renamed while it is chosen shows its new name, also once it has played to its end`() {
        val book = "renamed-" + dir.name
        // Unlike the test above, no duration is recorded here.
        val store = RecordingStore(File(AppDirectories.dataDir, "MarkupRecordings"), bookId = book, format = "pdf")
        store.addRecording("VOICE", "Voice", 0.0)
        MediaTestFiles.tone(store.audioFile("VOICE"), 0.6)
        val audio = RecordingController(book, "pdf")
        try {
            audio.playRecording(audio.recordings.single())
            // Renamed while it is the selected recording and playing.
            audio.renameRecording(audio.recordings.single(), "Mill notes")
            assertEquals("Mill notes", audio.selectedRecording?.name)
            assertTrue(waitFor { !audio.isPlaying })
            // The name stays new after playback ends.
            assertEquals("Mill notes", audio.selectedRecording?.name)
        } finally {
            audio.stopAll()
            store.dir.deleteRecursively()
        }
    }
}
