/*
 * Tests SearchIndex against real SQLite files: indexing books as passages, searching with folded
 * words, prefixes and phrases, and replacing or clearing books. Also covers marking books for
 * re-reading when an older schema number is found on open, and searching passages in memory
 * without a database. Every session opened is recorded in sessions so cleanUp can close it before
 * the directory is removed. Some tests reach into the last session directly to inspect or alter
 * the schema.
 */
package com.garrelia.core.search

import com.garrelia.core.export.SqlSession
import java.io.File
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SearchIndexTest {
    private val dir: File = Files.createTempDirectory("reader-search").toFile()
    /**
     * Grows by one entry for each openIndex call. The tests that reopen a file close their last
     * session and drop it from this list.
     */
    private val sessions = mutableListOf<SqlSession>()

    @AfterTest
    fun cleanUp() {
        sessions.forEach { it.close() }
        dir.deleteRecursively()
    }

    /** A session over one SQLite file through sqlite-jdbc, as the program opens its text index. */
    private class JdbcSession(file: File) : SqlSession {
        private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:${file.path}")

        override fun exec(sql: String) {
            connection.createStatement().use { it.executeUpdate(sql) }
        }

        override fun execWithParams(sql: String, params: List<Any?>) {
            connection.prepareStatement(sql).use { statement ->
                params.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
                statement.executeUpdate()
            }
        }

        override fun query(sql: String, args: List<Any?>): List<List<Any?>> =
            connection.prepareStatement(sql).use { statement ->
                args.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
                statement.executeQuery().use { rows ->
                    buildList { while (rows.next()) add((1..rows.metaData.columnCount).map { rows.getObject(it) }) }
                }
            }

        override fun lastInsertRowId(): Long = 0

        override fun close() = connection.close()
    }

    /**
     * Each call opens a new connection, even to a file already opened.
     */
    private fun openIndex(name: String = "index.sqlite"): SearchIndex =
        SearchIndex(JdbcSession(File(dir, name)).also { sessions += it })

    /**
     * All entries share one stamp and a fixed indexedAt, so stamp and staleness can be checked
     * exactly.
     */
    private fun entry(key: String, title: String, format: String = "EPUB") =
        TextIndexEntry(key, "lib", title, "An Author", format, "epub|100|5", indexedAt = 1_700_000_000_000)

    /**
     * Sixty repeats of filler push the closing café sentence far from the first, so the text
     * splits into more than one passage.
     */
    private val river = "The Town\n\nThe old Café stood by the river, and the river ran past the mill. " +
        "Nobody in the town remembered when the mill had last turned.\n" + "Filler words go here. ".repeat(60) +
        "At the end of the book the café was sold."

    @Test
    fun `a book goes into the index and its passages are found by folded words and prefixes`() {
        val index = openIndex()
        val passages = SearchIndex.splitPassages(river, 3, "text/ch3.xhtml", "The Town")
        assertTrue(passages.size > 1)
        index.indexBook(entry("lib\u001f1", "Rivers"), passages)
        // The passages table's SQL, read from sqlite_master, shows it is an FTS5 virtual table.
        val table = sessions.last().query("SELECT sql FROM sqlite_master WHERE name = 'passages'").single().single()
        assertTrue((table as String).contains("fts5"))

        // The upper-case, unaccented CAFE matches Café, and riv acts as a prefix of river. Both
        // terms fall in one passage, giving one hit.
        val hits = index.search("CAFE riv")
        assertEquals(1, hits.size)
        val hit = hits.single()
        assertEquals("lib\u001f1", hit.key)
        assertEquals("Rivers", hit.title)
        assertEquals(3, hit.chapter)
        assertEquals("text/ch3.xhtml", hit.path)
        // The match keeps the book's own spelling and accent, and its offset points into the
        // original text.
        assertEquals("Café", hit.matched)
        assertEquals("Café", river.substring(hit.offset, hit.offset + 4))
        // Each term is marked where it stands in the snippet.
        val marked = hit.highlights.map { hit.snippet.substring(it.start, it.end) }
        // The snippet holds Café and river twice, so riv is marked at both places.
        assertEquals(listOf("Café", "riv", "riv"), marked)

        // Both mentions of the café are found, each once although passages overlap.
        assertEquals(2, index.search("café").size)
        // A quoted phrase needs the words side by side: mill café never occurs, while old café
        // does once.
        assertEquals(emptyList(), index.search("\"mill café\""))
        assertEquals(1, index.search("\"old café\"").size)

        val book = index.allBooks().single()
        // The book record counts the same number of passages that were indexed.
        assertEquals(passages.size, book.passages)
        assertEquals(1_700_000_000_000, book.indexedAt)
        assertFalse(book.isStale)
    }

    @Test
    fun `indexing a book again replaces its passages, and a search may keep to some books`() {
        val index = openIndex()
        index.indexBook(entry("a", "First"), SearchIndex.splitPassages("A lighthouse on the cliff.", 0, null, null))
        index.indexBook(entry("b", "Second"), SearchIndex.splitPassages("Another lighthouse, far away.", 0, null, null))
        // Without a book filter, lighthouse is found in both books. The books set keeps the search
        // to b.
        assertEquals(setOf("a", "b"), index.search("lighthouse").map { it.key }.toSet())
        assertEquals(listOf("b"), index.search("lighthouse", books = setOf("b")).map { it.key })

        // Indexing key a again drops its old passages, so lighthouse no longer finds it.
        index.indexBook(entry("a", "First"), SearchIndex.splitPassages("A harbour and its boats.", 0, null, null))
        assertEquals(listOf("b"), index.search("lighthouse").map { it.key })
        assertEquals(listOf("a"), index.search("harbour").map { it.key })

        index.clear()
        assertEquals(emptyList(), index.allBooks())
        assertEquals(emptyList(), index.search("harbour"))
    }

    @Test
    fun `Chinese text is found by its characters and shown as it was written`() {
        val index = openIndex()
        // The text is short enough to stay one passage, so the snippet is the whole sentence.
        val text = "他在东京住了三年，后来回到北京。"
        index.indexBook(entry("zh", "北京"), SearchIndex.splitPassages(text, 0, null, null))
        val hit = index.search("北京").single()
        assertEquals("北京", hit.matched)
        // The offset points at the characters in the original string.
        assertEquals(text.indexOf("北京"), hit.offset)
        assertEquals(text, hit.snippet)
    }

    @Test
    fun `an index made by an older version has its books other than PDFs read again`() {
        val first = openIndex("old.sqlite")
        // A brand-new file reports false.
        assertFalse(first.isReady())
        first.indexBook(entry("e", "Epub Book"), SearchIndex.splitPassages("Some text.", 0, null, null))
        first.indexBook(entry("p", "Pdf Book", format = "PDF"), SearchIndex.splitPassages("Other text.", 0, null, null))
        // Setting user_version to 1 gives the file an earlier schema number, which the next open
        // acts upon.
        sessions.last().exec("PRAGMA user_version = 1")
        sessions.last().close()
        sessions.removeAt(sessions.size - 1)

        val reopened = openIndex("old.sqlite")
        // This open is the one that marks books, and it reports true.
        assertTrue(reopened.isReady())
        val stale = reopened.allBooks().associate { it.key to it.isStale }
        // Only the EPUB is marked for re-reading. The PDF keeps its stamp.
        assertEquals(mapOf("e" to true, "p" to false), stale)
        // Opening once more marks nothing twice.
        assertFalse(openIndex("old.sqlite").isReady())
        // The stale mark is a prefix on the old stamp, epub|100|5.
        assertEquals("stale|epub|100|5", reopened.allBooks().first { it.key == "e" }.stamp)
    }

    @Test
    fun `a book of an older index without a stamp is read again too`() {
        val first = openIndex("old.sqlite")
        first.indexBook(entry("e", "Epub Book"), SearchIndex.splitPassages("Some text.", 0, null, null))
        // With every stamp cleared and the schema number lowered, the book can only be judged
        // stale by its missing stamp.
        sessions.last().exec("UPDATE books SET stamp = NULL")
        sessions.last().exec("PRAGMA user_version = 1")
        sessions.last().close()
        sessions.removeAt(sessions.size - 1)

        assertTrue(openIndex("old.sqlite").allBooks().single().isStale)
    }

    @Test
    fun `search in one book finds each place of a phrase once, at its offset`() {
        val text = "Call me Ishmael. Some years ago, never mind how long precisely, I went to sea. " +
            "Whenever it is a damp, drizzly November in my soul, I think of the sea again; the SEA calls."
        // Passages of 60 characters overlapping by 30 put each phrase in more than one passage.
        val passages = SearchIndex.splitPassages(text, 0, "moby.xhtml", "Loomings", size = 60, overlap = 30)
        val hits = SearchIndex.searchPassages(passages, "the sea")
        // Each place appears once, in text order, at its offset in the whole text, with case
        // ignored.
        assertEquals(listOf(text.indexOf("the sea"), text.indexOf("the SEA")), hits.map { it.offset })
        assertEquals(listOf("the sea", "the SEA"), hits.map { it.matched })
        assertEquals(3, SearchIndex.searchPassages(passages, "sea").size)
        // One extra letter gives no hit.
        assertEquals(emptyList(), SearchIndex.searchPassages(passages, "Ishmaell"))
    }
}
