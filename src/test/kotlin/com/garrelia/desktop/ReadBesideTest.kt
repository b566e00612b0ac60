package com.garrelia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ShortcutAction
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ReadingSettings
import java.io.File
import java.net.URI
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Two books read side by side and linked: turning one takes the other to the same passage. */
class ReadBesideTest {
    private val app = LibraryController()
    private val dir = createTempDirectory("read-beside").toFile()
    private val books = mutableListOf<BookRecord>()

    // Each test opens its pair as new, not with the layout an earlier test left for the same two books.
    init { File(AppDirectories.stateDir, "parallel-pairs.json").delete() }

    @AfterTest
    fun cleanUp() {
        books.forEach { app.markUnread(it.key); app.forgetIfOpen(it); app.removeBook(it) }
        dir.deleteRecursively()
    }

    /** An EPUB of one chapter of [paragraphs], under [title]. */
    private fun epub(title: String, paragraphs: List<String>): BookRecord {
        val file = File(dir, "${books.size}.epub")
        ZipOutputStream(file.outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            put("content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:language>en</dc:language></metadata><manifest><item id="text" href="text.html" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="text"/></spine></package>""")
            put("text.html", paragraphs.joinToString("", "<html><body>", "</body></html>") { "<p>$it</p>" })
        }
        return BookRecord(id = "read-beside-${books.size}", title = title, files = listOf(BookFile("EPUB", BookFormat.epub, file.toURI().toString()))).also { books += it }
    }

    /**
     * Two linked EPUBs of one text opened beside each other, in the Scroll style when [scrolled];
     * [check] turns a book by its key (a screen on, scrolled) and reads the page each book shows.
     */
    private fun beside(scrolled: Boolean, check: suspend ImageComposeScene.(one: String, copy: String, turn: (String) -> Unit, pages: suspend () -> List<Int>) -> Unit) = runBlocking(Dispatchers.Main) {
        val random = Random(39)
        val syllables = listOf("ka", "lo", "mi", "ra", "ten", "vos", "bel", "dor", "fan", "gri", "hul", "jas")
        val words = List(800) { List(random.nextInt(2, 4)) { syllables.random(random) }.joinToString("") }
        val text = List(40) { List(5) { List(random.nextInt(8, 14)) { words.random(random) }.joinToString(" ").replaceFirstChar(Char::uppercase) + "." }.joinToString(" ") }
        val one = epub("The Mill", text)
        val copy = epub("The Mill, Again", text)
        if (scrolled) app.updatePreferences { it.copy(bookSettings = it.bookSettings + listOf(one, copy).associate { book -> book.key to ReadingSettings(pageTurn = PageTurnStyle.scroll) }) }
        val lead = ReadingSession(one, one.files[0], File(URI(one.files[0].url)))
        val session = ReaderSession(app, lead, this)
        session.openBook(copy)
        val scene = ImageComposeScene(1200, 700, coroutineContext = coroutineContext) {
            CompositionLocalProvider(LocalAppState provides app) { LayoutParallelPages(session, session.reader, app, lead) }
        }
        // The pages each book shows ("Page 3 of 40"), once they stop changing.
        suspend fun pages(): List<Int> {
            var shown = emptyList<Int>()
            var still = 0
            // What was shown, each change, until it stands still for 30 renders; a minute at most.
            val seen = mutableListOf<List<Int>>()
            val end = System.nanoTime() + 60_000_000_000
            while (still < 30) {
                if (System.nanoTime() > end) fail("pages never settled in 60 s: ${seen.size} changes, the last ${seen.takeLast(12)}")
                scene.render(System.nanoTime())
                delay(20)
                fun texts(node: SemanticsNode): List<String> =
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
                val now = scene.semanticsOwners.flatMap { texts(it.unmergedRootSemanticsNode) }.mapNotNull { Regex("^Page (\\d+) of").find(it)?.groupValues?.get(1)?.toInt() }
                still = if (now == shown && now.size == 2) still + 1 else 0
                if (now != shown) seen += now
                shown = now
            }
            return shown
        }
        try {
            scene.check(one.key, copy.key, { key -> session.keyHandlers.getValue(key).act(ShortcutAction.nextPage, null) }, ::pages)
        } finally {
            scene.close()
            app.updatePreferences { it.copy(bookSettings = it.bookSettings - one.key - copy.key) }
        }
    }

    @Test
    fun `unlinked and above and below, a pair whose book is closed and opened beside again comes back as it was`() = runBlocking(Dispatchers.Main) {
        val one = epub("The Mill", listOf("The mill stood by the river."))
        val copy = epub("The Mill, Again", listOf("The mill stood by the river."))
        val session = ReaderSession(app, ReadingSession(one, one.files[0], File(URI(one.files[0].url))), this)
        suspend fun opened() = withTimeout(60_000) { while (session.books.size < 2) delay(20) }
        session.openBook(copy)
        opened()
        session.reader.ratio = 0.3
        session.reader.syncEnabled = false
        session.reader.isSwapped = true
        session.closeBook(copy.key)
        // Offered by ▥ › Open "…" Beside Again, a book of the library.
        app.addBook(copy)
        session.openCurrentBook()
        opened()
        // The book left open, shown first, keeps its share of the window.
        assertEquals(listOf(false, true, 0.3), listOf(session.reader.syncEnabled, session.reader.isSwapped, session.reader.zoom))
    }

    @Test
    fun `a page turned in one linked book takes the other to it, and the turned book stays there`() = beside(false) { one, copy, turn, pages ->
        assertEquals(listOf(1, 1), pages())
        repeat(3) { turn(one); pages() }
        // The book turned stays on page 4; the other shows the page where the passage at its top begins.
        val (turned, other) = pages()
        assertEquals(4, turned)
        assertTrue(other in 3..4, "the other book is on page $other")
        repeat(3) { turn(copy); pages() }
        assertEquals(other + 3, pages()[1])
        assertTrue(pages()[0] in other + 2..other + 3)
    }

    @Test
    fun `scrolled, the linked book scrolled stays where it was scrolled and the other follows it`() = beside(true) { one, copy, turn, pages ->
        assertEquals(listOf(1, 1), pages())
        // The list reports its place once the book has been open two seconds.
        delay(2_100)
        for ((moved, key) in listOf(one, copy).withIndex()) {
            val from = pages()[moved]
            repeat(3) { turn(key); pages() }
            val shown = pages()
            assertTrue(shown[moved] >= from + 2, "the book scrolled from page $from is on page ${shown[moved]}")
            assertTrue(shown[1 - moved] in shown[moved] - 1..shown[moved], "the other book is on page ${shown[1 - moved]}, the one scrolled on ${shown[moved]}")
        }
    }

    @Test
    fun `a new layout of the book that followed leaves the turned book where it was turned`() = beside(false) { one, copy, turn, pages ->
        fun letters(size: Double) = app.updatePreferences { it.copy(bookSettings = it.bookSettings + (copy to ReadingSettings(fontSize = size))) }
        letters(10.0)
        pages()
        repeat(2) { turn(one); pages() }
        val turned = pages()[0]
        // Larger letters lay the other book out again: its passage stays at its top, and the book turned stays too.
        letters(30.0)
        assertEquals(turned, pages()[0])
    }

    @Test
    fun `a click on the divider's link button shows the new state at once`() = beside(false) { _, _, _, _ ->
        // The divider's link button, by the action its icon's description names.
        fun button(label: String): SemanticsNode? {
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
            return semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
                .firstOrNull { node -> SemanticsActions.OnClick in node.config && node.children.any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(label) } }
        }
        withTimeout(60_000) { while (button("Unlink Scrolling") == null) { render(System.nanoTime()); delay(20) } }
        button("Unlink Scrolling")!!.config[SemanticsActions.OnClick].action!!()
        render(System.nanoTime())
        assertTrue(button("Link Scrolling") != null, "the pair is unlinked, but the icon still says \"Unlink Scrolling\"")
    }
}
