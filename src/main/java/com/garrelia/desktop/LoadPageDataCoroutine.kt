package com.garrelia.desktop

import com.garrelia.core.epub.Book

// Loads text, annotations and notes at the given index; any failure yields empty data.
internal class LoadPageDataCoroutine(val book:Book,val index:Int) {
    suspend fun invoke():Triple<String, List<AnnotationItem>,List<com.garrelia.core.reader.TextRange>> {
        return try {
            // All three loads share one try, so one failure discards the other two results as
            // well.
            Triple(
                HtmlTextParser.textAt(book,index),
                HtmlTextParser.parseBlockAt(book,index),
                HtmlTextParser.notesAt(book,index)
            )
        } catch (_: Throwable) { Triple("", emptyList(), emptyList()) }
    }
}
