/*
 * Edits and queries comma-separated tag strings, with each operation built on splitTags and
 * rejoining its result with ", ".
 */
package com.garrelia.core.client

import com.garrelia.core.model.BookRecord
import java.text.Collator

object TagUtils {
    fun splitTags(raw: String): List<String> = raw
        .split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    fun addTag(tags: String, tag: String): String {
        val current = splitTags(tags).toMutableList()
        // The argument may hold several tags, and each is added only if no tag already present,
        // including one added just before, matches it ignoring case.
        splitTags(tag).forEach { newTag ->
            if (current.none { it.equals(newTag, ignoreCase = true) }) {
                current.add(newTag)
            }
        }
        return current.joinToString(", ")
    }

    /**
     * Unlike addTag, matching here is exact and case-sensitive, so removing "b" from "a, B" leaves
     * both tags.
     */
    fun removeTag(tags: String, tag: String): String =
        splitTags(tags).filter { it != tag }.joinToString(", ")

    fun suggestTags(tags: String, query: String, candidates: List<String>): List<String> {
        val normalized = query.trim()
        if (normalized.isEmpty()) return emptyList()
        val existing = splitTags(tags).map { it.lowercase() }.toSet()
        // Returns at most eight candidates, in their given order, that contain the query ignoring
        // case and are not already present in any case.
        return candidates
            .filter { it.lowercase() !in existing && it.contains(normalized, ignoreCase = true) }
            .take(8)
    }

    fun collectSortedTags(records: List<BookRecord>): List<String> {
        val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }
        // distinct keeps both "Art" and "art", and the collator orders tags ignoring case
        // differences but not accents.
        return records
            .flatMap { it.tags }
            .distinct()
            .sortedWith(collator)
    }
}
