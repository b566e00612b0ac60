package com.garrelia.core.epub

/**
 * A document the reader pages through: a page count, the bytes and title of each page,
 * and a flat table of contents.
 */
interface PagedBook
{
    /** Number of pages. */
    val pageCount : Int

    /**
     * The bytes of page [page] at [size].
     *
     * @param page the page to fetch
     * @param size the requested size
     */
    fun getPageBytes(page : Int, size : Int) : ByteArray?

    /**
     * The table of contents as a flat list; nesting is given by [TocEntry.level].
     */
    val toc : List<TocEntry>

    /** One table of contents entry, with a title, its page, and its depth in the hierarchy. */
    class TocEntry(val title : String, val page : Int, val level : Int)

    /**
     * The text of page [index].
     */
    fun getPageTitle(index : Int) : String
}
