package com.garrelia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ReadingSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.ContinuationInterceptor
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Pages turning by themselves in the Scroll style, and words chosen on two pages side by side; the page kept when read aloud starts, and a place left in another format; read aloud from the Scroll style's list. */
class ReaderTurnAndSelectTest {
    private val app = LibraryController()
    private val dir = createTempDirectory("reader-turn").toFile()
    private val started = System.nanoTime()
    private var clock = 1_000L

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** Renders [scene] at the time it is until [found] gives something; the reader's own work runs between frames, on this thread. */
    private suspend fun <T> settle(scene: ImageComposeScene, found: () -> T?): T {
        repeat(400) {
            scene.render(System.nanoTime() - started)
            found()?.let { return it }
            delay(20)
        }
        error("the reader did not settle")
    }

    /** The nodes of [scene] (popups included) whose text or description [matches]. */
    private fun nodes(scene: ImageComposeScene, matches: (String) -> Boolean): List<SemanticsNode> {
        fun find(node: SemanticsNode): List<SemanticsNode> =
            listOfNotNull(node.takeIf { n -> (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).any(matches) }) +
                node.children.flatMap(::find)
        return scene.semanticsOwners.flatMap { find(it.unmergedRootSemanticsNode) }
    }

    /** A press at [from], moved in steps to [to] and let go there: a click when they are the same. */
    private fun drag(scene: ImageComposeScene, from: Offset, to: Offset = from) {
        scene.sendPointerEvent(PointerEventType.Press, from, timeMillis = clock)
        if (to != from) for (step in 1..10) scene.sendPointerEvent(PointerEventType.Move, from + (to - from) * (step / 10f), timeMillis = clock + 20L * step)
        scene.sendPointerEvent(PointerEventType.Release, to, timeMillis = clock + 250)
        clock += 300
    }

    /** The reader opening [text] (or the file [name] already made) as a book of its own ([kind]: its format) with [settings], its work run by [scope]'s thread. */
    private fun reader(scope: CoroutineScope, name: String, text: String, settings: ReadingSettings, width: Int, height: Int, kind: Pair<String, BookFormat> = "TXT" to BookFormat.txt): Pair<BookRecord, ImageComposeScene> {
        val file = File(dir, name).apply { if (!exists()) writeText(text) }
        val record = BookRecord(id = "turn-$name", title = name, files = listOf(BookFile(kind.first, kind.second, file.toURI().toString())))
        app.updatePreferences { it.copy(bookSettings = it.bookSettings + (record.key to settings)) }
        return record to ImageComposeScene(width, height, Density(1f), scope.coroutineContext[ContinuationInterceptor]!!) {
            CompositionLocalProvider(LocalAppState provides app) { FlowReader(ReadingSession(record, record.files[0], file)) }
        }
    }

    @Test
    fun `in the Scroll style, pages turning by themselves move the list`() = runBlocking {
        val seconds = app.preferences.autoTurnSeconds
        app.updatePreferences { it.copy(autoTurnSeconds = 1) }
        // One paragraph of many pages: every page of its layout starts with that same paragraph.
        val (record, scene) = reader(this, "heron.txt", "Long " + "heron willow otter ".repeat(1500) + "end.\n", ReadingSettings(pageTurn = PageTurnStyle.scroll), 1000, 800)
        try {
            val top = settle(scene) { nodes(scene) { it.startsWith("Long") }.firstOrNull() }.positionInWindow.y
            drag(scene, settle(scene) { nodes(scene) { it == "Auto-Scroll" }.firstOrNull() }.boundsInWindow.center)
            drag(scene, settle(scene) { nodes(scene) { it.startsWith("A Page Every") }.firstOrNull() }.boundsInWindow.center)
            // A second on, the list has moved on by most of a screen.
            settle(scene) { nodes(scene) { it.startsWith("Long") }.firstOrNull()?.takeIf { it.positionInWindow.y < top - 400 } }
        } finally {
            scene.close()
            app.updatePreferences { it.copy(autoTurnSeconds = seconds, bookSettings = it.bookSettings - record.key) }
        }
        Unit
    }

    // On the AWT thread, as in the program: Compose posts its rect list's upkeep there, and two
    // pages of blocks take long enough to lay out for it to run in the midst of a frame on another thread.
    @Test
    fun `two pages side by side, a drag over words on the right page chooses them there`() = runBlocking(Dispatchers.Main) {
        // One-line paragraphs: each line of the right page has one of the left page beside it.
        val (record, scene) = reader(this, "river.txt", (1..90).joinToString("\n\n") { "Heron $it." }, ReadingSettings(), 1400, 900)
        try {
            val right = settle(scene) { nodes(scene) { it.startsWith("Heron") }.filter { it.boundsInWindow.left > 700 }.takeIf { it.size >= 8 } }
            // Eight lines, each beside another block on the left page.
            for ((index, paragraph) in right.take(8).withIndex()) {
                val words = paragraph.boundsInWindow
                drag(scene, Offset(words.left + 1, words.center.y), Offset(words.right - 1, words.center.y))
                drag(scene, settle(scene) { nodes(scene) { it == "Highlight" }.firstOrNull() }.boundsInWindow.center)
                val text = paragraph.config[SemanticsProperties.Text].first().text
                val quote = settle(scene) { app.notesFor(record).getOrNull(index)?.quote }
                assertTrue(quote.isNotEmpty() && quote in text, "chose “$quote” over “$text”")
            }
        } finally {
            scene.close()
            app.notesFor(record).forEach(app::deleteNote)
            app.updatePreferences { it.copy(bookSettings = it.bookSettings - record.key) }
        }
    }

    @Test
    fun `read aloud from the speaker keeps the page shown, though its sentence began pages before`() = runBlocking {
        // One sentence of many pages, opened in its middle.
        val file = File(dir, "aloud.txt").apply { writeText("Long " + "heron willow otter ".repeat(1500) + "end.\n") }
        val record = BookRecord(id = "turn-aloud", title = "aloud", files = listOf(BookFile("TXT", BookFormat.txt, file.toURI().toString())))
        val path = app.openReader(ReadingSession(record, record.files[0], file))!!.spine[0].path
        val scene = ImageComposeScene(1000, 800, Density(1f), coroutineContext[ContinuationInterceptor]!!) {
            CompositionLocalProvider(LocalAppState provides app) { FlowReader(ReadingSession(record, record.files[0], file, path, 15_000)) }
        }
        try {
            // The paragraph's slices on the pages shown: where its text starts, and the part in view.
            val slices = { nodes(scene) { it.startsWith("Long") }.map { it.positionInWindow.y to it.boundsInWindow } }
            val (y, shown) = settle(scene) { slices().firstOrNull()?.takeIf { it.first < -1000f } }
            drag(scene, settle(scene) { nodes(scene) { it == "Read Aloud from Here" }.firstOrNull() }.boundsInWindow.center)
            settle(scene) { app.readAloud.tts.currentChapter }
            // Some frames more for the pages to follow the piece: the line that was at the top is still on a page shown.
            repeat(25) { scene.render(System.nanoTime() - started); delay(20) }
            assertTrue(slices().any { (at, inView) -> at + (shown.top - y) in inView.top..<inView.bottom })
        } finally {
            app.readAloud.stop()
            scene.close()
        }
    }

    @Test
    fun `in the Scroll style the speaker reads from the paragraph at the list's top, and words chosen below are read on from there`() = runBlocking {
        val (record, scene) = reader(this, "pond.txt", (1..80).joinToString("\n\n") { "Pond $it starts. Pond $it ends." }, ReadingSettings(pageTurn = PageTurnStyle.scroll), 1000, 800)
        // The paragraphs shown, from the list's top down, by their numbers; and the number of the piece read aloud.
        val shown = { nodes(scene) { it.startsWith("Pond") }.sortedBy { it.boundsInWindow.top } }
        val number = { node: SemanticsNode -> node.config[SemanticsProperties.Text].first().text.split(" ")[1].toInt() }
        val heard = { app.readAloud.tts.currentChapter?.text?.trim()?.split(" ")?.get(1)?.toInt() }
        try {
            // Where the list's text starts, below its margin; then the wheel, and some frames for the list to come to rest.
            val start = settle(scene) { shown().firstOrNull() }.boundsInWindow.top
            scene.sendPointerEvent(PointerEventType.Scroll, Offset(500f, 400f), scrollDelta = Offset(0f, 40f))
            repeat(25) { scene.render(System.nanoTime() - started); delay(20) }
            val top = number(shown().first { it.boundsInWindow.bottom > start })
            // The speaker reads from the paragraph at the top, not from the start of the page holding it, higher up.
            drag(scene, settle(scene) { nodes(scene) { it == "Read Aloud from Here" }.firstOrNull() }.boundsInWindow.center)
            assertEquals(top, settle(scene) { heard() })
            app.readAloud.stop()
            // A paragraph low in the view: the read-aloud bar that shows does not take the voice back to the list's top.
            val low = settle(scene) { shown().getOrNull(12) }.boundsInWindow
            drag(scene, Offset(low.left + 1, low.center.y), Offset(low.right - 1, low.center.y))
            drag(scene, settle(scene) { nodes(scene) { it == "Read Aloud from Here" }.drop(1).firstOrNull() }.boundsInWindow.center)
            val chosen = settle(scene) { heard() }
            repeat(75) {
                scene.render(System.nanoTime() - started)
                assertTrue(heard()?.let { it >= chosen } != false, "went back to ${heard()} from $chosen")
                delay(20)
            }
        } finally {
            app.readAloud.stop()
            scene.close()
            app.updatePreferences { it.copy(bookSettings = it.bookSettings - record.key) }
        }
    }

    @Test
    fun `an FB2 and a DOCX are read aloud from the speaker`() = runBlocking {
        val fb2 = """<?xml version="1.0" encoding="UTF-8"?><FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0">""" +
            "<description><title-info><book-title>Tide</book-title><lang>en</lang></title-info></description>" +
            "<body><section><p>The tide comes in over the sand.</p><p>The gulls go out to sea.</p></section></body></FictionBook>"
        val docx = """<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>""" +
            "<w:p><w:r><w:t>The tide comes in over the sand.</w:t></w:r></w:p><w:p><w:r><w:t>The gulls go out to sea.</w:t></w:r></w:p></w:body></w:document>"
        for ((name, kind) in listOf("tide.fb2" to ("FB2" to BookFormat.document), "tide.docx" to ("DOCX" to BookFormat.docx))) {
            // A DOCX is a zip of its parts.
            if (kind.second == BookFormat.docx) ZipOutputStream(File(dir, name).outputStream()).use { it.putNextEntry(ZipEntry("word/document.xml")); it.write(docx.toByteArray()) }
            val (record, scene) = reader(this, name, fb2, ReadingSettings(), 1000, 800, kind)
            try {
                drag(scene, settle(scene) { nodes(scene) { it == "Read Aloud from Here" }.firstOrNull()?.takeIf { nodes(scene) { it.startsWith("The tide") }.isNotEmpty() } }.boundsInWindow.center)
                assertTrue(app.readAloud.isReadingAloud(record), name)
                assertEquals("The tide comes in over the sand.", settle(scene) { app.readAloud.tts.currentChapter }.text.trim())
            } finally {
                app.readAloud.stop()
                scene.close()
                app.updatePreferences { it.copy(bookSettings = it.bookSettings - record.key) }
            }
        }
    }

    @Test
    fun `a place left in one format does not move another format to its chapter`() = runBlocking {
        val file = File(dir, "trees.txt").apply { writeText("Chapter 1\n\nAlder stands.\n\nChapter 2\n\nBirch stands.\n\nChapter 3\n\nCedar stands.\n") }
        val record = BookRecord(
            id = "turn-trees", title = "Trees",
            files = listOf(BookFile("TXT", BookFormat.txt, file.toURI().toString()), BookFile("EPUB", BookFormat.epub, "file:///nowhere/trees.epub")),
        )
        // Left in the EPUB at its third chapter: the TXT opens at its own beginning.
        app.saveReadingPlace(record, ReadingPlace(chapter = 2, fraction = 0.7, at = 1_000, format = "epub"))
        val scene = ImageComposeScene(1000, 800, Density(1f), coroutineContext[ContinuationInterceptor]!!) {
            CompositionLocalProvider(LocalAppState provides app) { FlowReader(ReadingSession(record, record.files[0], file)) }
        }
        try {
            assertEquals("Alder stands.", settle(scene) { nodes(scene) { it.endsWith("stands.") }.firstOrNull() }.config[SemanticsProperties.Text].first().text)
        } finally {
            scene.close()
            app.markUnread(record.key)
        }
    }
}
