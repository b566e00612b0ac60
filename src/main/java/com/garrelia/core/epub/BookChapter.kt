package com.garrelia.core.epub

/** A spine entry: content path and optional title. */
public data class BookChapter(val path: String, val title: String? = null)
