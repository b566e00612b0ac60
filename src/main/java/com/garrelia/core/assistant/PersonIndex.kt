package com.garrelia.core.assistant

import java.text.Normalizer

/**
 * Joins each chapter's character notes into whole-book entries.
 *
 * Names are compared by normalized keys and by name parts. A short name joins
 * a longer one only when exactly one longer name contains all of its parts.
 */
object PersonIndex {

    /** Normal form used as the stable match key for character names. */
    fun String.toSearchKey(): String =
        // Fold compatibility variants, then remove combining accents.
        Normalizer.normalize(NameCleaner.stripParentheticals(this), Normalizer.Form.NFKD)
            .replace(Regex("\\p{M}+"), "").lowercase()
            // Split into name parts on whitespace and middle dots, then join
            // them with single spaces.
            .let { folded ->
                val parts = buildList {
                    val part = StringBuilder()
                    for (ch in folded) {
                        // Whitespace and the three middle-dot forms all split parts, and runs of
                        // them leave no empty part: "Jean·Paul  Sartre" gives "jean paul sartre".
                        if (!ch.isWhitespace() && ch !in "\u30fb\u00b7\u2027") {
                            part.append(ch)
                        } else if (part.isNotEmpty()) {
                            add(part.toString()); part.clear()
                        }
                    }
                    // Flush the last part, which no separator ends.
                    if (part.isNotEmpty()) add(part.toString())
                }
                parts.joinToString(" ")
            }

    fun buildOccurrences(notesByChapter: List<Pair<Int, List<PersonNote>>>): List<WhoIsWho> {
        // A shorter name is mapped to a longer one only when exactly one other
        // name contains all of its parts; a part shared by several longer
        // names stays a separate entry.
        val partsByName = notesByChapter.flatMap { (_, notes) ->
            notes.map { it.name }
        }.map { it.toSearchKey() }.toSet()

        val aliasTarget = HashMap<String, String>()
        partsByName.forEach { short ->
            val shortParts = short.split(" ").toSet()
            // The longer name must hold strictly more parts. With only "anna karenina", "anna"
            // maps to it; adding "anna pavlovna" leaves "anna" on its own.
            val full = partsByName.singleOrNull { long ->
                long != short &&
                    (long.split(" ").toSet()).let { ps ->
                        ps.containsAll(shortParts) && ps.size > shortParts.size
                    }
            }
            if (full != null) aliasTarget[short] = full
        }

        val order = HashMap<String, WhoIsWho>()
        val sequence = ArrayList<String>()
        notesByChapter.forEach { (chapter, notes) ->
            notes.forEach { note ->
                val rawKey = note.name.toSearchKey()
                // Aliases resolve one level only, and the target key is used as it is.
                val key = aliasTarget[rawKey] ?: rawKey
                val current = order[key]
                if (current == null) {
                    sequence += key
                    order[key] = WhoIsWho(
                        name = NameCleaner.stripParentheticals(note.name),
                        role = note.about,
                        firstChapter = chapter,
                        chapterMentions = 1,
                    )
                } else {
                    // Each note adds one mention, so a name noted twice in one chapter counts
                    // twice. minOf keeps the earliest chapter even if chapters arrive out of
                    // order.
                    order[key] = current.copy(
                        firstChapter = minOf(current.firstChapter, chapter),
                        chapterMentions = current.chapterMentions + 1,
                        // Keep the latest description.
                        role = note.about,
                    )
                }
                // When the entry was titled by an alias, retitle it with the
                // name that is itself the key.
                val entry = order.getValue(key)
                // With "Anna" in chapter 1 and then "Anna Karenina" in chapter 3, the entry ends
                // up titled "Anna Karenina".
                if (rawKey == key && entry.name.toSearchKey() != key) {
                    order[key] = entry.copy(name = NameCleaner.stripParentheticals(note.name))
                }
            }
        }

        val sequenceIndex = sequence.withIndex().associate { (index, key) -> key to index }
        return sequence.mapNotNull { key -> order[key] }
            .sortedWith { a, b -> compareOccurrences(sequenceIndex, a, b) }
    }

    private fun compareOccurrences(
        sequenceIndex: Map<String, Int>,
        a: WhoIsWho,
        b: WhoIsWho,
    ): Int = when {
        // Most mentions come first, then the earliest first chapter, then first-seen order.
        a.chapterMentions != b.chapterMentions ->
            b.chapterMentions.compareTo(a.chapterMentions)
        a.firstChapter != b.firstChapter -> a.firstChapter.compareTo(b.firstChapter)
        else -> {
            // The entry is looked up by its title's key, and an absent key sorts as if it were
            // seen first.
            val left = sequenceIndex[a.name.toSearchKey()] ?: 0
            val right = sequenceIndex[b.name.toSearchKey()] ?: 0
            left.compareTo(right)
        }
    }
}
