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
import kotlin.test.assertFalse
import kotlin.test.assertNotNull

/** Escape with a menu that keeps its open state to itself closes the menu alone. */
class EscapeMenusTest {
    private val app = LibraryController()
    private val dir = createTempDirectory("escape-menus").toFile()

    @AfterTest
    fun cleanUp() {
        app.closeSession()
        dir.deleteRecursively()
    }

    private fun SemanticsNode.named(label: String): Boolean =
        config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true || children.any { it.named(label) }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `Escape with the read-aloud menu open is the menu's, and the book stays open`() {
        val epub = File(dir, "flow.epub")
        ZipOutputStream(epub.outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            put("content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>Flow</dc:title></metadata><manifest><item id="text" href="text.html" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="text"/></spine></package>""")
            put("text.html", "<html><body><p>The mill stood by the river.</p></body></html>")
        }
        val book = BookRecord(id = "escape-menus", title = "Flow", files = listOf(BookFile("EPUB", BookFormat.epub, epub.toURI().toString())))
        app.openBook(book, book.files[0])
        val scene = ImageComposeScene(1400, 900) {
            CompositionLocalProvider(LocalAppState provides app) { app.currentScreen?.let { SessionScreen(it) } }
        }
        try {
            // The ▾ beside the read-aloud button, once the reader shows it.
            val end = System.currentTimeMillis() + 20_000
            while (true) {
                scene.render()
                fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
                val arrow = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
                    .lastOrNull { SemanticsActions.OnClick in it.config && it.named("Read Aloud Options") }
                if (arrow != null) { arrow.config[SemanticsActions.OnClick].action?.invoke(); break }
                check(System.currentTimeMillis() < end) { "no read-aloud menu" }
                Thread.sleep(50)
            }
            scene.render()
            // Escape as the window's key filter hands it to the reader session: left to the menu.
            assertFalse(app.readerSession!!.handleKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown)))
            assertNotNull(app.currentScreen)
        } finally {
            scene.close()
        }
    }
}
