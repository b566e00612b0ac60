/*
 * Carries one book's metadata and reflow flag as a data class, so equality and copying cover every
 * listed field.
 */
package com.garrelia.core.reader

/**
 * One book: metadata plus whether its content reflows.
 */
data class BookInfo(
    val id: String,
    val reflows: Boolean,
    val title: String,
    val authors: List<String>,
    val language: String?,
    val description: String?,
    val series: String?,
    val identity: String,
) {
    /**
     * The output is labelled ParallelBook, not BookInfo.
     */
    override fun toString(): String =
        "ParallelBook(id=$id, reflows=$reflows, title=$title, authors=$authors, language=$language, " +
            "description=$description, series=$series, identity=$identity)"
}
