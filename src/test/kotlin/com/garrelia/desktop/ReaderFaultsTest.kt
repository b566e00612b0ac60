package com.garrelia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.BookChapter
import com.garrelia.core.epub.HelpResource
import com.garrelia.core.epub.TocEntry
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.AutoPageTurner
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ReadingSettings
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The reader's faults: the Scroll style's selection menu, the place across a bars toggle, the auto-turn speed kept. */
class ReaderFaultsTest {
    private val app = LibraryController()
    private val dir = createTempDirectory("reader-faults").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** Renders [scene] until [found] gives something, the book's opening and layout running meanwhile. */
    private fun <T> settle(scene: ImageComposeScene, found: () -> T?): T {
        repeat(400) {
            scene.render()
            found()?.let { return it }
            Thread.sleep(20)
        }
        error("the reader did not settle")
    }

    /** The node of [scene] (popups included) whose text is [text]. */
    private fun node(scene: ImageComposeScene, text: String): SemanticsNode? {
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
                ?: node.children.firstNotNullOfOrNull(::find)
        return scene.semanticsOwners.firstNotNullOfOrNull { find(it.unmergedRootSemanticsNode) }
    }

    private var clock = 1_000L

    /** A click at [at], a tenth of a second after the one before. */
    private fun click(scene: ImageComposeScene, at: Offset) {
        scene.sendPointerEvent(PointerEventType.Press, at, timeMillis = clock)
        scene.sendPointerEvent(PointerEventType.Release, at, timeMillis = clock + 50)
        clock += 100
    }

    @Test
    fun `in the Scroll style, Look Up on chosen words keeps them in Vocabulary`() {
        val file = File(dir, "quarry.txt").apply { writeText("stones\n") }
        val record = BookRecord(id = "scroll-look-up-test", title = "Quarry", files = listOf(BookFile("TXT", BookFormat.txt, file.toURI().toString())))
        app.updatePreferences { it.copy(bookSettings = it.bookSettings + (record.key to ReadingSettings(pageTurn = PageTurnStyle.scroll))) }
        val scene = ImageComposeScene(1000, 800) {
            CompositionLocalProvider(LocalAppState provides app) { FlowReader(ReadingSession(record, record.files[0], file)) }
        }
        try {
            // The word chosen by a double click in the scrolled list, then Look Up in its menu.
            val word = settle(scene) { node(scene, "stones") }.boundsInWindow
            val at = Offset(word.left + 5f, word.center.y)
            click(scene, at)
            click(scene, at)
            val lookUp = settle(scene) { node(scene, "Look Up") }.boundsInWindow
            click(scene, lookUp.center)
            scene.render()
            val kept = assertNotNull(app.vocabulary.words.firstOrNull { it.bookId == record.id })
            assertEquals("stones", kept.word)
            app.vocabulary.setExcluded(setOf(kept.id))
        } finally {
            scene.close()
            app.updatePreferences { it.copy(bookSettings = it.bookSettings - record.key) }
        }
    }

    @Test
    fun `hiding and showing the bars keeps the page read, two pages side by side`() {
        // Forty one-line paragraphs, 10 px a line: three lines a page with the bars, four without.
        var start = 0
        val blocks = List(40) { i -> "Line $i.".let { text -> TextBlock.Words(AnnotatedString(text), places = IntArray(text.length) { start + it }).also { start += text.length + 1 } } }
        val book = object : Book {
            override val name: String? = "Lines"
            override val spine = listOf(BookChapter("lines.xhtml"))
            override val toc: List<TocEntry> = emptyList()
            override fun getResource(path: String): HelpResource? = null
            override fun close() {}
        }
        val measurer = TextFlowLayout.LineMeasurer { block, _ -> LineLayoutInfo(floatArrayOf(0f), floatArrayOf(10f), intArrayOf(0), block.text.length) }
        fun layOut(height: Int) = TextFlowLayout.layout(
            chapter = 0, chapterBlocks = blocks, blockWidth = 300, pageHeight = height, gap = 0f, measurer = measurer,
            listIndentPx = { 0 }, pictureSize = { null }, maxScale = 1f, ruleHeight = 5f, chapterTag = null, cssBase = 1f, noteHeight = { _, _ -> null },
        )
        val reader = ReaderController(book, ScrollCommand.Start(0))
        reader.pager.pageSize = 2
        reader.onLaidOut(layOut(35))
        // The spread of pages 5 and 6, from the thirteenth line on.
        reader.goTo(ScrollCommand.Offset(0, blocks[12].places!!.first()))
        assertEquals(4, reader.page)
        // Bars hidden: that line stays in view.
        reader.onLaidOut(layOut(45))
        assertTrue(reader.layout!!.findPageIndex(12) in reader.pager.visiblePageRange())
        // Bars shown again: the same spread as before.
        reader.onLaidOut(layOut(35))
        assertEquals(4, reader.page)
    }

    @Test
    fun `a page every so many seconds is the speed of automatic page turning the next time`() {
        // The page turner as a reader opening builds it.
        fun opened(): AutoPageTurner {
            var auto: AutoTurning? = null
            ImageComposeScene(100, 100) {
                CompositionLocalProvider(LocalAppState provides app) { auto = rememberAutoPageTurner(false) { true } }
            }.close()
            return assertNotNull(auto).turner
        }
        // 30 seconds a page by time, made 4.
        opened().apply { start(false); repeat(26) { adjust(1) }; stop() }
        val next = opened()
        assertEquals(4, next.secondsPerPage)
        next.adjust(-26)
    }
}
