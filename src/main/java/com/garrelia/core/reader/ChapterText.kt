package com.garrelia.core.reader

/**
 * One unit of book content addressed by index. `text` is the prose; `path` is optional;
 * `breaks` are offsets into `text`.
 */
class ChapterText(val text: String, val path: String? = null, val breaks: List<Int> = emptyList())
