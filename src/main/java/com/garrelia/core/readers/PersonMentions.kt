package com.garrelia.core.readers

/**
 * @-mention helpers for loan comments.
 * Mentions are plain `@name` tokens in the comment text.
 */
object PersonMentions {

    fun lastMentionTarget(text: String): String? =
        MessageRefParser.textAfterMarker(text, '@')

    /** Replace the live `@query` with `@<name>` followed by a space. */
    fun insertMention(person: ReadersPerson?, text: String): String {
        val query = lastMentionTarget(text) ?: return text
        // Removes the query plus its '@'. With "hi @jo", base is "hi ", giving "hi @Joan ".
        val base = text.dropLast(query.length + 1)
        // A null person inserts "@all".
        val name = person?.name ?: "all"
        return "$base@$name "
    }

    /** Suggestions for the live `@query`: matches exclude self; take 8. */
    fun suggestPeople(
        text: String,
        people: List<ReadersPerson>,
        selfId: Int?,
        allowAll: Boolean,
    ): Pair<List<ReadersPerson>, Boolean> {
        val query = lastMentionTarget(text)
            ?: return Pair(emptyList(), false)
        // Self is excluded only when selfId is non-null. An empty query matches everyone.
        val matches = people
            .filter { (selfId == null || it.id != selfId) && (query.isEmpty() || it.name.contains(query, ignoreCase = true)) }
            .take(8)
        // "all" is offered for an empty query or any prefix of it, case-insensitively, so "A"
        // matches.
        val allAll = allowAll &&
            (query.isEmpty() || "all".startsWith(query.lowercase()))
        return Pair(matches, allAll)
    }

    /** Ids of people whose `@name` appears in [text], and whether `@all` does when allowed. */
    fun mentionedIds(
        text: String,
        people: List<ReadersPerson>,
        allowAll: Boolean,
    ): Pair<List<Int>, Boolean> {
        // This is a plain substring test, so a person named "Jo" also counts when the text
        // contains "@Joan".
        val ids = people
            .filter { text.contains("@${it.name}") }
            .map { it.id }
        return Pair(ids, allowAll && text.contains("@all"))
    }
}
