/*
 * Reads the bundled emoji.tsv once and groups its rows by Category. The groups come back in enum
 * declaration order. allEmojis flattens those groups on each read, and search filters that flat
 * list, or a given one, by prefixes of name tokens.
 */
package com.garrelia.core.readers

/** Emoji grouped by picker category, loaded from the bundled emoji.tsv resource. */
object EmojiCatalog {
    enum class Category(val title: String, val sign: String) {
        people("People", "\ud83d\ude00"),
        nature("Nature", "\ud83d\udc3b"),
        food("Food", "\ud83c\udf54"),
        activities("Activities", "\u26bd"),
        travel("Travel", "\u2708\ufe0f"),
        objects("Objects", "\ud83d\udca1"),
        symbols("Symbols", "\ud83d\udd23"),
        flags("Flags", "\ud83c\udff3\ufe0f")
    }

    /**
     * Lazy, so the resource is read only on first access, and later reads reuse the same list.
     */
    val groups: List<Pair<Category, List<EmojiEntry>>> by lazy { loadEmojis() }

    val allEmojis: List<EmojiEntry>
        get() = groups.flatMap { it.second }

    /** Matches the query against each emoji's name tokens. */
    fun search(query: String, candidates: List<EmojiEntry> = allEmojis): List<EmojiEntry> {
        // A blank query yields no results rather than all of them.
        val tokens = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return emptyList()
        val matching = candidates.filter { entry ->
            val nameTokens = entry.name.lowercase().split(' ', '-')
            // Every query token must prefix some name token, split on spaces and hyphens: "hea
            // red" matches "red heart".
            tokens.all { token -> nameTokens.any { it.startsWith(token) } }
        }
        // Prefix matches for the first token sort first.
        return matching.sortedWith(
            compareBy { if (it.name.lowercase().startsWith(tokens[0])) 0 else 1 }
        )
    }

    private fun loadEmojis(): List<Pair<Category, List<EmojiEntry>>> {
        val rows = mutableMapOf<Category, MutableList<EmojiEntry>>()

        val lines = EmojiCatalog::class.java.getResourceAsStream("/emoji.tsv")
            ?.bufferedReader()?.use { it.readLines() } ?: emptyList()
        lines.forEach { line ->
            // TSV: category, two entry fields, then a comma-separated list.
            val parts = line.split('\t')
            // Rows without exactly four tab-separated fields are skipped silently.
            if (parts.size != 4) return@forEach
            // Category.valueOf throws on unknown names, so such rows are dropped; the name must
            // match the constant, for example "people", not "People".
            val category = runCatching { Category.valueOf(parts[0]) }.getOrNull() ?: return@forEach
            rows.getOrPut(category) { mutableListOf() }.add(
                EmojiEntry(
                    parts[1],
                    parts[2],
                    if (parts[3].isEmpty()) emptyList() else parts[3].split(',')
                )
            )
        }

        // Every category appears, even when empty, so a missing resource yields eight empty
        // groups.
        return Category.entries.map { category -> category to (rows[category] ?: emptyList()) }
    }
}
