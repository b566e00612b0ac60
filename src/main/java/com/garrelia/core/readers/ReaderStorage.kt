/*
 * Declares storage for per-book markup pages, reading progress and raw bytes; only loadMarkup,
 * saveMarkup and getProgress lack defaults.
 */
package com.garrelia.core.readers

import com.garrelia.core.markup.MarkupPage

interface ReaderStorage {
    fun loadMarkup(book: String, format: String, page: Int): MarkupPage?
    fun saveMarkup(book: String, markup: MarkupPage)
    fun getProgress(book: String, format: String, page: Int): Double
    suspend fun isCached(book: String, page: Int): Boolean = false
    suspend fun isStored(book: String, page: Int): Boolean = false

    /**
     * Defaults report nothing available, return no bytes and treat every write as failed.
     */
    fun isAvailable(book: String): Boolean = false
    fun readBytes(book: String): ByteArray? = null
    fun writeBytes(book: String, data: ByteArray): Boolean = false
    fun reset() {}
}
