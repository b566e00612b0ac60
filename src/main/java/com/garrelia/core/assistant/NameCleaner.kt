package com.garrelia.core.assistant

/** Tidies character names as the model writes them. */
object NameCleaner {
    private val parenthetical = Regex("\\s*[(（][^()（）]*[)）]")

    /** "Anna (the maid)" → "Anna"; a name that is all parenthesis is kept as it is. */
    fun stripParentheticals(name: String): String =
        name.replace(parenthetical, "").trim().ifEmpty { name.trim() }
}
