package com.garrelia.core.epub

/** One prepared page of a [SinglePageHelp] book: its path, its title if it opens a chapter, and its body HTML. */
class HelpDocument(val path: String, val title: String?, val content: String)
