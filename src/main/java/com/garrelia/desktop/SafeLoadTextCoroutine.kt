package com.garrelia.desktop

import com.garrelia.core.epub.Book

// Loads the text at the given index, falling back to an empty string on any failure.
internal class SafeLoadTextCoroutine(val book:Book,val index:Int) {
    /**
     * Callers cannot tell a failed load from a genuinely empty text.
     */
    suspend fun invoke():String = try { HtmlTextParser.textAt(book,index) } catch (_: Throwable) { "" }
}
