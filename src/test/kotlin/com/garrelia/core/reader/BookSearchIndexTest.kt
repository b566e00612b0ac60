package com.garrelia.core.reader

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BookSearchIndexTest {
    @Test
    fun `related books are found across traditional and simplified Chinese titles`() {
        val open = BookSearchIndex.Book("1", "紅樓夢", listOf("曹雪芹"))
        val library = listOf(
            BookSearchIndex.Book("2", "红楼梦 (下)", listOf("曹雪芹")),
            BookSearchIndex.Book("3", "西游记", listOf("吴承恩")),
            BookSearchIndex.Book("4", "The Story of the Stone", listOf("Cao Xueqin")),
        )
        // The other titles the book is known by count as well.
        assertEquals(listOf("2", "4"), BookSearchIndex.findSimilar(open, library, titles = listOf("The Story of the Stone")))
        assertEquals("红楼梦", BookSearchIndex.toSimplified("紅樓夢"))
        // Two-character phrases are converted before single characters.
        assertEquals("上链", BookSearchIndex.toSimplified("上鍊"))
        assertTrue(BookSearchIndex.isTraditional("紅樓夢"))
        assertFalse(BookSearchIndex.isTraditional("红楼梦"))
    }

    @Test
    fun `titles match on their words, and an author lowers the bar`() {
        val open = BookSearchIndex.Book("1", "Dune", listOf("Frank Herbert"))
        val library = listOf(
            BookSearchIndex.Book("2", "Dune Messiah", listOf("Frank Herbert")),
            BookSearchIndex.Book("3", "The Dune Encyclopedia of Sand and Wind", listOf("Willis McNelly")),
            BookSearchIndex.Book("4", "Children of Dune: Book Three", listOf("F. Herbert")),
            BookSearchIndex.Book("5", "Sand", listOf("Someone Else")),
        )
        // "Dune" is all of the open title, so each title holding it qualifies; the same author ranks first.
        assertEquals(listOf("4", "2", "3"), BookSearchIndex.findSimilar(open, library, emptyList()))
        assertEquals(listOf("4"), BookSearchIndex.findSimilar(open, library, emptyList(), limit = 1))
    }
}
