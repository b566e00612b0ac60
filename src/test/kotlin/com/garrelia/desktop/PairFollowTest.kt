/*
 * Builds the same 120 generated passages as EPUBs and as a PDF. It opens two of these books side
 * by side through ReaderSession and LayoutParallelPages, in an ImageComposeScene on the Main
 * dispatcher, and checks that turning one book moves its partner to the same passage. beside
 * drives each test. It optionally puts both books in the Scroll page-turn style, opens the lead,
 * opens the other beside it, and waits for the page labels to settle. It then hands the body a
 * turn function, a reader for the settled page numbers, a reader for the top passages, and the
 * session. Every record made is kept in books so cleanUp can remove its reading state, settings
 * and files.
 */
package com.garrelia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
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
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

/** A linked pair read beside each other: the book followed goes to the passage at the top of the one turned. */
class PairFollowTest {
    private val app = LibraryController()
    private val dir = createTempDirectory("pair-follow").toFile()
    /**
     * Filled by record(); its size also gives each new book its id and file name.
     */
    private val books = mutableListOf<BookRecord>()

    @AfterTest
    fun cleanUp() {
        // Marks each book unread and forgets it if it is open, then removes its per-book settings,
        // so the places and styles these tests save are cleared afterwards.
        books.forEach { app.markUnread(it.key); app.forgetIfOpen(it) }
        app.updatePreferences { it.copy(bookSettings = it.bookSettings - books.map { book -> book.key }.toSet()) }
        dir.deleteRecursively()
    }

    private val chapters = listOf("One", "Two", "Three")

    /** Three chapters of forty numbered passages of a few sentences, as a person would write them to try the pair. */
    private val passages = Random(5).let { random ->
        val who = listOf("The caravan", "Old Marek", "The salt trader", "A boy from the hills", "The camels", "Her sister", "The guide", "The wind")
        val did = listOf("crossed", "watched", "followed", "remembered", "counted", "carried", "feared", "spoke of")
        val what = listOf("the white flats", "the last well", "the broken tower", "the long road south", "the copper market", "the dry river", "the salt pans")
        val how = listOf("before the sun rose", "without a word", "as the dust settled", "while the bells rang", "under a pale sky", "in the cold hour")
        // Each passage starts with a label built from n: chapter n / 40 and number n % 40 + 1, so
        // n = 45 gives "[Two-6] ". Three to five sentences follow, since the upper bound of
        // nextInt is exclusive. The seed 5 gives the same text on every run.
        List(120) { n -> "[${chapters[n / 40]}-${n % 40 + 1}] " + List(random.nextInt(3, 6)) { "${who.random(random)} ${did.random(random)} ${what.random(random)} ${how.random(random)}." }.joinToString(" ") }
    }

    /**
     * The id joins the temporary directory's name with the count of books made so far, so each
     * book in a test gets its own key.
     */
    private fun record(title: String, format: BookFormat, file: File) =
        BookRecord(id = "${dir.name}-${books.size}", title = title, files = listOf(BookFile(format.name.uppercase(), format, file.toURI().toString()))).also { books += it }

    /** The passages as an EPUB of a cover without text and the three chapters (under their [headings]), under [title]. */
    private fun epub(title: String, headings: Boolean = true): BookRecord {
        // Named by books.size before record() adds this book, so the file name matches the id's
        // number.
        val file = File(dir, "${books.size}.epub")
        ZipOutputStream(file.outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            // Four spine items: c0 is the cover without text, and c1..c3 hold the chapters.
            put("content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:language>en</dc:language></metadata><manifest>${(0..3).joinToString("") { """<item id="c$it" href="c$it.html" media-type="application/xhtml+xml"/>""" }}</manifest><spine>${(0..3).joinToString("") { """<itemref idref="c$it"/>""" }}</spine></package>""")
            put("c0.html", "<html><body></body></html>")
            // Chapter c gets passages c*40 until c*40+40, one <p> each, with an h1 heading only
            // when headings is true.
            for ((c, name) in chapters.withIndex()) put("c${c + 1}.html", passages.drop(c * 40).take(40).joinToString("\n", "<html><body>${if (headings) "<h1>Chapter $name</h1>" else ""}\n", "</body></html>") { "<p>$it</p>" })
        }
        return record(title, BookFormat.epub, file)
    }

    /** The passages printed on letter pages of forty lines, each chapter under its heading. */
    private val lines = passages.withIndex().flatMap { (n, passage) ->
        listOfNotNull("Chapter ${chapters[n / 40]}".takeIf { n % 40 == 0 }) +
            passage.split(" ").fold(listOf("")) { wrapped, word -> if (wrapped.last().length + word.length > 95) wrapped + word else wrapped.dropLast(1) + "${wrapped.last()} $word".trim() }
    }

    /**
     * lines holds a "Chapter X" heading before every fortieth passage, then each passage wrapped
     * at word breaks: a new line starts when the last line's length plus the next word's length
     * exceeds 95.
     */
    private fun pdf(title: String): BookRecord {
        val file = File(dir, "${books.size}.pdf")
        PDDocument().use { doc ->
            for (page in lines.chunked(40)) {
                val sheet = PDPage(PDRectangle.LETTER).also(doc::addPage)
                PDPageContentStream(doc, sheet).use { ink ->
                    ink.beginText()
                    ink.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 10f)
                    ink.newLineAtOffset(40f, 750f)
                    // The text starts at 40,750 and steps down 18 points per line; forty lines end
                    // 720 points lower, near the bottom of the 792-point page.
                    page.forEach { ink.showText(it); ink.newLineAtOffset(0f, -18f) }
                    ink.endText()
                }
            }
            doc.save(file)
        }
        return record(title, BookFormat.pdf, file)
    }

    /**
     * [lead] read, then [other] opened beside it and linked, in the Scroll style when [scrolled];
     * [check] turns a book by its key, reads the page each shows ("Page 3 of 40", or "3 of 8" for a
     * PDF) and, once they stand still, the passage each EPUB shows at its top; the [ReaderSession]
     * closes a book of the pair or opens another beside.
     */
    private fun beside(lead: BookRecord, other: BookRecord, scrolled: Boolean, check: suspend ImageComposeScene.(turn: (String) -> Unit, pages: suspend () -> List<Int>, tops: () -> List<String>, session: ReaderSession) -> Unit) = runBlocking(Dispatchers.Main) {
        // Only when scrolled is true do both books get Scroll settings; otherwise they keep
        // whatever their settings already are.
        if (scrolled) app.updatePreferences { it.copy(bookSettings = it.bookSettings + listOf(lead, other).associate { book -> book.key to ReadingSettings(pageTurn = PageTurnStyle.scroll) }) }
        // The lead is read from the file its first URL points at.
        val first = ReadingSession(lead, lead.files[0], File(URI(lead.files[0].url)))
        val session = ReaderSession(app, first, this)
        // The scene shares this coroutine context, so its recompositions run on the same Main loop
        // that render(System.nanoTime()) drives.
        val scene = ImageComposeScene(1200, 700, coroutineContext = coroutineContext) {
            CompositionLocalProvider(LocalAppState provides app) { LayoutParallelPages(session, session.reader, app, first) }
        }
        suspend fun pages(): List<Int> {
            var shown = emptyList<Int>()
            var still = 0
            // What was shown, each change, until it stands still for 30 renders; a minute at most.
            val seen = mutableListOf<List<Int>>()
            // The deadline is 60 seconds in nanoseconds; on failure the message gives the number
            // of changes seen and the last twelve.
            val end = System.nanoTime() + 60_000_000_000
            while (still < 30) {
                if (System.nanoTime() > end) fail("pages never settled in 60 s: ${seen.size} changes, the last ${seen.takeLast(12)}")
                scene.render(System.nanoTime())
                delay(20)
                fun texts(node: SemanticsNode): List<String> =
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
                // Takes the number from every text shaped like "Page 3 of 40" or "3 of 8", which
                // gives 3 in both cases.
                val now = scene.semanticsOwners.flatMap { texts(it.unmergedRootSemanticsNode) }.mapNotNull { Regex("^(?:Page )?(\\d+) of \\d+$").find(it)?.groupValues?.get(1)?.toInt() }
                // A frame counts as still only when nothing changed and every open book shows a
                // label, so a pane still loading keeps the count at 0; at 20 ms a frame, settling
                // takes at least about 0.6 seconds.
                still = if (now == shown && now.size == session.books.size) still + 1 else 0
                if (now != shown) seen += now
                shown = now
            }
            return shown
        }
        // The passage at a little below the top of each pane's text, left to right.
        fun tops(): List<String> {
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
            // Keeps only laid-out nodes whose first text starts with a label such as "[One-12]",
            // paired with their bounds.
            val passages = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.filter { it.boundsInRoot.height > 0 }
                .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.let { Regex("^\\[\\w+-\\d+]").find(it) }?.let { node.boundsInRoot to it.value } }
            // Panes are split at x 600, half of the 1200-pixel scene; toSortedMap puts false
            // before true, so the left pane comes first.
            return passages.groupBy { it.first.left >= 600 }.toSortedMap().values.map { pane ->
                val y = pane.minOf { it.first.top } + 30
                // Of the passages starting no more than 30 pixels below the pane's highest one,
                // the lowest is taken; with tops at -50, 10 and 120, y is -20 and the passage at
                // -50 is chosen.
                pane.filter { it.first.top <= y }.maxBy { it.first.top }.second
            }
        }
        try {
            pages()
            session.openBook(other)
            pages()
            // A list reports its place once the book has been open two seconds.
            if (scrolled) delay(2_100)
            // turn acts nextPage on the handler for that book's key; getValue throws if the key is
            // not open in the session.
            scene.check({ key -> session.keyHandlers.getValue(key).act(ShortcutAction.nextPage, null) }, ::pages, ::tops, session)
        } finally {
            scene.close()
        }
    }

    @Test
    fun `the book followed shows the passage at the top of the one turned, in pages and scrolled, and a PDF follows forward`() {
        // The same checks run in the paged style and then in the Scroll style, each with two fresh
        // books.
        for (scrolled in listOf(false, true)) {
            val one = epub("The Salt Road", headings = false)
            val copy = epub("The Salt Road, Again", headings = false)
            beside(one, copy, scrolled) { turn, pages, tops, _ ->
                for (key in listOf(one.key, one.key, one.key, copy.key, copy.key)) {
                    turn(key)
                    val (left, right) = pages()
                    assertEquals(left, right, "scrolled: $scrolled, the other book is on page $right, the one turned on $left")
                    // Reversed when the copy was turned, so that turned always names the book that
                    // moved.
                    val (turned, other) = tops().let { if (key == one.key) it else it.reversed() }
                    assertEquals(turned, other, "scrolled: $scrolled, the other book shows $other at its top, the one turned $turned")
                }
            }
        }
        // Read from Chapter Three's start, the EPUB takes the PDF opened beside it to that chapter's page.
        val road = epub("The Salt Road")
        // Spine item 3 is c3, Chapter Three, since c0 is the cover.
        app.saveReadingPlace(road, ReadingPlace(chapter = 3, format = "EPUB"))
        beside(road, pdf("The Salt Road, Printed"), false) { turn, pages, _, _ ->
            var (_, printed) = pages()
            // The PDF is expected on the page holding the "Chapter Three" heading line, counted
            // from 1.
            assertEquals(lines.indexOf("Chapter Three") / 40 + 1, printed)
            repeat(4) {
                turn(road.key)
                val (_, now) = pages()
                // Each turn of the EPUB may keep the PDF where it is or move it on, but never
                // back.
                assertTrue(now >= printed, "the PDF went back from page $printed to $now")
                printed = now
            }
        }
    }

    @Test
    fun `a paged book turned to a chapter's last page stays there beside a Scroll partner stopped short at that chapter's end`() {
        val scrolled = epub("The Salt Road")
        val paged = epub("The Salt Road, Again")
        // Only the lead is in Scroll; beside is called with false, so the paged book keeps its own
        // settings.
        app.updatePreferences { it.copy(bookSettings = it.bookSettings + (scrolled.key to ReadingSettings(pageTurn = PageTurnStyle.scroll))) }
        beside(scrolled, paged, false) { turn, pages, tops, _ ->
            delay(2_100)
            var (_, page) = pages()
            // Through Chapter One to Chapter Two's first page.
            while (tops().lastOrNull()?.startsWith("[Two-") != true) {
                turn(paged.key)
                val (_, now) = pages()
                // Every turn must advance the paged book by exactly one page, also across the
                // chapter's end.
                assertEquals(page + 1, now, "the paged book turned to page ${page + 1} is on page $now")
                page = now
            }
        }
    }

    @Test
    fun `a Scroll book left alone by the closing of the paged one keeps the block it had reached`() {
        val paged = epub("The Salt Road")
        val scrolled = epub("The Salt Road, Again")
        app.updatePreferences { it.copy(bookSettings = it.bookSettings + (scrolled.key to ReadingSettings(pageTurn = PageTurnStyle.scroll))) }
        beside(paged, scrolled, false) { turn, pages, tops, session ->
            delay(2_100)
            // Followed near Chapter One's end, closer to it than the pane left alone, twice as wide, holds.
            var turns = 0
            // Keeps turning while the right pane shows no passage or a Chapter One passage
            // numbered below 34; "[One-12]" gives 12. At most 40 turns are allowed.
            while (tops().lastOrNull().let { it == null || it.startsWith("[One-") && it.removeSurrounding("[One-", "]").toInt() < 34 }) {
                if (++turns > 40) fail("the Scroll book never came near Chapter One's end: ${tops()} after 40 turns")
                turn(paged.key)
                pages()
            }
            // The Scroll book's saved block before the paged book is closed; it must be the same
            // afterwards.
            val reached = app.getReadingPlace(scrolled)?.item
            session.closeBook(paged.key)
            pages()
            assertEquals(reached, app.getReadingPlace(scrolled)?.item, "the place kept went from block $reached to ${app.getReadingPlace(scrolled)?.item}")
        }
    }

    @Test
    fun `a Scroll book partly scrolled into a passage keeps it at its top when the paged one beside it is closed`() {
        val paged = epub("The Salt Road")
        val scrolled = epub("The Salt Road, Again")
        app.updatePreferences { it.copy(bookSettings = it.bookSettings + (scrolled.key to ReadingSettings(pageTurn = PageTurnStyle.scroll))) }
        beside(paged, scrolled, false) { turn, pages, tops, session ->
            delay(2_100)
            // Mid Chapter One, the list turned by most of its height stops partway into the passage at its top.
            repeat(3) { turn(paged.key); pages() }
            turn(scrolled.key)
            pages()
            // The passage at the top and the saved block, both read before closing, must both be
            // unchanged after.
            val (top, reached) = tops().last() to app.getReadingPlace(scrolled)?.item
            session.closeBook(paged.key)
            pages()
            assertEquals(top to reached, tops().last() to app.getReadingPlace(scrolled)?.item)
        }
    }

    @Test
    fun `a book opened beside the one left shows its passage, though that one last followed the book closed`() {
        val lead = epub("The Salt Road")
        val other = epub("The Salt Road, Again")
        val third = epub("The Salt Road, Once More")
        beside(lead, other, false) { turn, pages, tops, session ->
            // The lead turned, then followed the other turned further, which is closed and a third opened.
            repeat(2) { turn(lead.key); pages() }
            repeat(3) { turn(other.key); pages() }
            session.closeBook(other.key)
            pages()
            session.openBook(third)
            pages()
            val shown = tops()
            // Both panes must show the same passage at their tops.
            assertEquals(listOf(shown.first(), shown.first()), shown)
        }
    }

    @Test
    fun `a paged book never opened comes to the passage of the unmoved Scroll book it is opened beside, which keeps its passage and place`() {
        val scrolled = epub("The Salt Road")
        val paged = epub("The Salt Road, Again")
        app.updatePreferences { it.copy(bookSettings = it.bookSettings + (scrolled.key to ReadingSettings(pageTurn = PageTurnStyle.scroll))) }
        // The saved place is in chapter 2, Chapter Two, at item 20, before either book is opened.
        app.saveReadingPlace(scrolled, ReadingPlace(chapter = 2, item = 20, scroll = 20 / 41.0, format = "EPUB"))
        beside(scrolled, paged, false) { _, pages, tops, _ ->
            delay(2_100)
            val (lead, other) = pages()
            // The Scroll book is expected still at "[Two-20]" with its item unchanged.
            assertEquals("[Two-20]" to 20, tops().first() to app.getReadingPlace(scrolled)?.item)
            assertEquals(lead, other, "the book opened beside is on page $other, the Scroll book on $lead")
        }
    }

    @Test
    fun `a search result chosen in a Scroll book beside another brings the found words into view`() {
        beside(epub("The Salt Road"), epub("The Salt Road, Again"), true) { _, pages, tops, _ ->
            delay(2_100)
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
            // Tries up to 500 renders 20 ms apart, about ten seconds, before failing.
            suspend fun first(what: (SemanticsNode) -> Boolean): SemanticsNode {
                repeat(500) { semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.firstOrNull(what)?.let { return it }; render(System.nanoTime()); delay(20) }
                fail("nothing to choose")
            }
            // Search in the Book of the Scroll book (the left pane), a passage of Chapter Three, then one of Chapter Two, each its one place chosen.
            for (passage in listOf("[Three-20]", "[Two-30]")) {
                delay(2_100)
                // The left pane's search button: a clickable node whose child carries the "Search
                // in the Book" description.
                first { it.boundsInRoot.left < 600 && SemanticsActions.OnClick in it.config && it.children.any { icon -> icon.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Search in the Book") == true } }
                    .config[SemanticsActions.OnClick].action?.invoke()
                // Types the passage label into the search field, then chooses the first result
                // row.
                first { it.config.getOrNull(SemanticsProperties.TestTag) == "search-in-book.field" }.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(passage))
                first { it.config.getOrNull(SemanticsProperties.TestTag) == "search-in-book.row" }.config[SemanticsActions.OnClick].action?.invoke()
                pages()
                val found = semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.filter { it.boundsInRoot.left < 600 && it.boundsInRoot.height > 0 }
                    .firstOrNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.startsWith(passage) == true }
                // The passage counts as in view when its top lies between 0 and 600 pixels in the
                // 700-pixel scene.
                assertTrue(found != null && found.positionInRoot.y in 0f..600f, "$passage is at ${found?.positionInRoot}, the Scroll book shows ${tops().first()} at its top")
            }
        }
    }
}
