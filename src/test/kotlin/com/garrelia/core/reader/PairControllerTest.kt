package com.garrelia.core.reader

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Two books read side by side: their layout, the focus, and one following the other. */
class PairControllerTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dir: File = Files.createTempDirectory("reader-pair").toFile()

    private fun book(id: String, language: String? = "en") =
        BookInfo(id, true, "Title $id", emptyList(), language, null, null, "$id|1")

    /** A source whose books have no chapters, so a search finds nothing and the quick guess stands. */
    private val emptySource = object : ReaderSource {
        override suspend fun loadChapters(book: BookInfo, indices: List<Int>?): Map<Int, ChapterText> = emptyMap()
        override suspend fun matchStrings(kinds: List<String>, a: String, b: String): List<String> = kinds
    }

    private fun controller(store: ParallelPairStore = ParallelPairStore(File(dir, "pairs.json")), changes: IntArray = IntArray(1)) =
        PairController(book("a"), emptySource, scope, ParallelCache(File(dir, "Parallel"), scope), store) { changes[0]++ }

    @Test
    fun `a second book opens beside the first, and the split is kept for the pair`() {
        val store = ParallelPairStore(File(dir, "pairs.json"))
        val changes = IntArray(1)
        val pair = controller(store, changes)
        pair.appendBook(book("b"))
        assertEquals(listOf("a", "b"), pair.books.map { it.id })
        assertTrue(pair.hasTwoPages)
        pair.setSplitRatio(0.99)
        // A drag shows where it goes but keeps the split only when it ends, within 5 % and 95 %.
        assertEquals(0.95f, pair.pendingZoom)
        assertEquals(0.5, pair.zoom)
        pair.cancelZoomTimer()
        assertNull(pair.pendingZoom)
        assertEquals(0.95, pair.zoom)
        assertTrue(changes[0] > 0)
        // Read together again, the two find their layout; seen the other way round, it is mirrored.
        val again = controller(store)
        again.appendBook(book("b"))
        assertEquals(0.95, again.zoom, 1e-9)
        assertEquals(0.05, store.findLayout("b", "a")!!.split, 1e-9)
        // The partner is offered to be opened beside again once it is closed.
        assertNull(again.storedState)
        again.removeByKey("b")
        assertEquals("b", again.storedState)
    }

    @Test
    fun `swapping shows the books the other way round, and closing one drops its focus`() {
        val pair = controller()
        pair.appendBook(book("b"))
        pair.applySplitRatio(0.3)
        pair.handleTap("b")
        pair.swapPages()
        assertEquals(listOf("b", "a"), pair.books.map { it.id })
        assertEquals(0.7, pair.zoom, 1e-9)
        pair.advanceToUnread()
        assertEquals("a", pair.selectedPage)
        pair.removeByKey("a")
        assertNull(pair.selectedPage)
        assertEquals(listOf("b"), pair.books.map { it.id })
        // A third book takes the place of the one without the focus.
        pair.appendBook(book("c"))
        pair.handleTap("c")
        pair.insertBook(book("d"))
        assertEquals(listOf("d", "c"), pair.books.map { it.id })
    }

    @Test
    fun `a linked book follows the other to the same place, by the last match found or else by fraction`() = runBlocking {
        val pair = controller()
        pair.appendBook(book("b"))
        pair.reportPlace("b", ChapterPlace(0, 10, 0.0))
        pair.reportPlace("a", ChapterPlace(5, 10, 0.5))
        val target = assertNotNull(pair.state)
        assertEquals("b", target.id)
        assertEquals(ChapterPlace.fromFraction(ChapterPlace(5, 10, 0.5).toPosition(), 10), target.place)
        // Unlinked, the other book stays where it is.
        pair.syncEnabled = false
        val serial = target.serial
        pair.reportPlace("a", ChapterPlace(7, 10, 0.0))
        assertEquals(serial, pair.state!!.serial)
        // A link kept in the cache maps a place by the two anchors.
        val cache = ParallelCache(File(dir, "Linked"), scope)
        cache.remember("a", "b", ParallelLink(ChapterPlace(2, 10, 0.0), ChapterPlace(4, 10, 0.0)))
        val linked = PairController(book("a"), emptySource, scope, cache, ParallelPairStore(File(dir, "p2.json"))) {}
        linked.appendBook(book("b"))
        linked.reportPlace("a", ChapterPlace(3, 10, 0.25))
        withTimeout(5000) { while (linked.state == null) delay(10) }
        assertEquals(ChapterPlace(5, 10, 0.25), linked.state!!.place)
    }

    @Test
    fun `a book whose text failed to load once is matched when it loads the next time`() = runBlocking {
        val text = "The ship left the harbour at dawn. The crew sang as the sails filled. By noon the coast was gone. Night fell on a calm sea."
        var failures = 1
        val source = object : ReaderSource {
            override suspend fun loadChapters(book: BookInfo, indices: List<Int>?): Map<Int, ChapterText> {
                if (book.id == "a" && failures-- > 0) throw java.io.IOException("The disk was busy.")
                return mapOf(0 to ChapterText(text))
            }
            override suspend fun matchStrings(kinds: List<String>, a: String, b: String): List<String> = kinds
        }
        val pair = PairController(book("a"), source, scope, ParallelCache(File(dir, "Retry"), scope), ParallelPairStore(File(dir, "p3.json"))) {}
        pair.appendBook(book("b"))
        // Each report moves the other book at once by fraction, then to the passage once its text is searched.
        withTimeout(5000) {
            while (pair.state?.jump == null) {
                pair.reportPlace("a", ChapterPlace(0, 1, 0.5))
                delay(300)
            }
        }
        assertEquals("b", pair.state!!.id)
    }

    @Test
    fun `the cache of matched places survives a restart and can forget a book`() = runBlocking {
        val location = File(dir, "Kept")
        val cache = ParallelCache(location, scope)
        val link = ParallelLink(ChapterPlace(1, 4, 0.5), ChapterPlace(2, 5, 0.25))
        cache.remember("x", "y", link)
        // Asked the other way round, the anchors swap.
        assertEquals(ParallelLink(link.anchorB, link.anchorA), cache.link("y", "x"))
        cache.flush()
        val reopened = ParallelCache(location, scope)
        withTimeout(5000) { while (reopened.link("x", "y") == null) delay(10) }
        assertEquals(link, reopened.link("x", "y"))
        reopened.forget("y")
        assertNull(reopened.link("x", "y"))
    }

    @Test
    fun `a link kept before the stored ones are read leaves them in the file`() {
        val location = File(dir, "Early")
        val link = ParallelLink(ChapterPlace(1, 4, 0.5), ChapterPlace(2, 5, 0.25))
        val first = ParallelCache(location, scope)
        first.remember("x", "y", link)
        first.flush()
        // Written at once after the cache is made, while the file may still be being read.
        val early = ParallelCache(location, scope)
        early.remember("a", "b", link)
        early.flush()
        val stored = File(location, "links.json").readText()
        assertTrue("\"a|b\"" in stored)
        assertTrue("\"x|y\"" in stored, stored)
    }
}
