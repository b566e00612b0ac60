/*
 * Drives a real LibraryController in an offscreen ImageComposeScene. An EPUB is opened as the main
 * book and a two-page PDF is opened beside it in the same reader session. The tests then find
 * controls in the semantics tree by their content description, click them, and read what the
 * session holds. Each run of the pair helper deletes parallel-pairs.json from the state directory,
 * writes both files into the temporary directory, and closes the scene after the test body.
 * cleanUp closes the session before deleting the files.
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
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/** An EPUB and a PDF read beside each other: the PDF pane's ← and the divider's ⋯ menu. */
class PairDividerTest {
    private val app = LibraryController()
    private val dir = createTempDirectory("pair-divider").toFile()

    @AfterTest
    fun cleanUp() {
        // The session is closed first because both books it has open are files inside dir.
        app.closeSession()
        dir.deleteRecursively()
    }

    /** The EPUB opened with the PDF beside it, drawn as the window draws the session. */
    private fun pair(use: ImageComposeScene.() -> Unit) {
        // Whatever an earlier run left in this file is gone before the pair is opened.
        File(AppDirectories.stateDir, "parallel-pairs.json").delete()
        val epub = File(dir, "flow.epub")
        // A minimal EPUB: the mimetype entry, a container pointing at content.opf, and one spine
        // item with one paragraph.
        ZipOutputStream(epub.outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            put("content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>Flow</dc:title></metadata><manifest><item id="text" href="text.html" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="text"/></spine></package>""")
            put("text.html", "<html><body><p>The mill stood by the river.</p></body></html>")
        }
        val pdf = File(dir, "pages.pdf")
        PDDocument().use { doc -> repeat(2) { doc.addPage(PDPage()) }; doc.save(pdf) }
        val book = BookRecord(id = "pair-flow", title = "Flow", files = listOf(BookFile("EPUB", BookFormat.epub, epub.toURI().toString())))
        app.openBook(book, book.files[0])
        // The PDF is opened into the session that openBook created for the EPUB; !! fails the test
        // if no session exists.
        app.readerSession!!.openBook(BookRecord(id = "pair-pages", title = "Pages", files = listOf(BookFile("PDF", BookFormat.pdf, pdf.toURI().toString()))))
        val scene = ImageComposeScene(1400, 900) {
            CompositionLocalProvider(LocalAppState provides app) { app.currentScreen?.let { SessionScreen(it) } }
        }
        // The body runs with the scene as its receiver; the scene is closed even when an assertion
        // in it throws.
        try { scene.use() } finally { scene.close() }
    }

    private fun ImageComposeScene.nodes(): List<SemanticsNode> {
        // Depth-first flattening, with each node before its children.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // The unmerged tree keeps each clickable node's own description, instead of merging it
        // into a parent's.
        return semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
    }

    /**
     * ContentDescription is a list, so contains asks whether one description equals label exactly;
     * "Close" does not match "Close the Book", and a match on any descendant also counts.
     */
    private fun SemanticsNode.named(label: String): Boolean =
        config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true || children.any { it.named(label) }

    /**
     * Compares whole texts, so a label that only contains the given words does not count.
     */
    private fun ImageComposeScene.shows(text: String) = nodes().any { it.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    /** Clicks the control named [label] that [pick] picks, once it shows. */
    private fun ImageComposeScene.click(label: String, pick: (List<SemanticsNode>) -> SemanticsNode?) {
        // Retries for up to 20 seconds, 50 ms apart, while the session's controls are still being
        // composed.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            render()
            val button = pick(nodes().filter { SemanticsActions.OnClick in it.config && it.named(label) })
            if (button != null) {
                // The OnClick action is invoked directly, without pointer events; rendering again
                // composes its result before the caller asserts.
                button.config[SemanticsActions.OnClick].action?.invoke()
                render()
                return
            }
            // After the deadline, check throws IllegalStateException with "no" and the label.
            check(System.currentTimeMillis() < end) { "no $label" }
            Thread.sleep(50)
        }
    }

    @OptIn(InternalComposeUiApi::class)
    private fun escape(): Boolean = app.readerSession!!.handleKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown))

    @Test
    fun `the PDF pane's back arrow closes the PDF alone and keeps the other book open`() = pair {
        // The EPUB's is named "Close the Book".
        click("Close") { it.singleOrNull() }
        // Only the EPUB's id is expected to remain open.
        assertEquals(listOf("pair-flow"), app.readerSession?.books?.map { it.book.id })
    }

    @Test
    fun `after the PDF pane's back arrow, the EPUB's two-column button offers the PDF beside again`() = pair {
        click("Close") { it.singleOrNull() }
        // The menu names the partner as the library holds it.
        val pages = BookRecord(id = "pair-pages", title = "Pages").also(app::addBook)
        click("Read Another Book Beside\u2026") { it.singleOrNull() }
        try { assertTrue(shows("Open \u201cPages\u201d Beside Again")) } finally { app.removeBook(pages) }
    }

    @Test
    fun `the divider's menu stays open past the handle's 4 s, and Escape closes the menu alone`() = pair {
        // The divider's, halfway down, below the panes' top bars.
        click("Two Books") { buttons -> buttons.singleOrNull { it.boundsInRoot.top > 300 } }
        assertTrue(shows("Close Both"))
        // Renders every 100 ms for 4.5 seconds, longer than the handle's 4 seconds, before
        // checking that the menu still shows.
        val end = System.currentTimeMillis() + 4_500
        while (System.currentTimeMillis() < end) { render(); Thread.sleep(100) }
        assertTrue(shows("Close Both"))
        // Escape is expected to be left unhandled by the session, and both books stay open.
        assertFalse(escape())
        assertEquals(2, app.readerSession!!.books.size)
    }
}
