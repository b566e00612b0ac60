/*
 * Holds a set of book filter criteria and tests one BookRecord against them. `matches` runs the
 * checks in a fixed order and returns false at the first one that fails, so a record passes only
 * if every criterion holds. Text criteria are searched through FoldedTextIndex, which ignores case
 * and accents. Set criteria compare lowercased sets. A blank text field or an empty set imposes no
 * constraint.
 */
package com.garrelia.core.search

import com.garrelia.core.client.HtmlHelper
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord

data class AdvancedSearch(
    val title: String = "",
    val author: String = "",
    val publisher: String = "",
    val description: String = "",
    val publishedFrom: Long? = null,
    val publishedTo: Long? = null,
    val readStatus: ReadStatus = ReadStatus.any,
    val includeTags: Set<String> = emptySet(),
    val excludeTags: Set<String> = emptySet(),
    val includeSeries: Set<String> = emptySet(),
    val excludeSeries: Set<String> = emptySet(),
    val includeLanguages: Set<String> = emptySet(),
    val excludeLanguages: Set<String> = emptySet(),
    val includeFormats: Set<String> = emptySet(),
    val excludeFormats: Set<String> = emptySet(),
    val ratingAtLeast: Int? = null,
    val ratingAtMost: Int? = null,
    val scope: SearchScope = SearchScope(),
) {
    enum class ReadStatus {
        any, read, unread;

        val label: String
            get() = when (this) {
                any -> Localizer.localize("Any")
                read -> Localizer.localizeInContext("Read", "status")
                unread -> Localizer.localize("Unread")
            }
    }

    /**
     * Relies on data-class equality with a fresh default instance, so this is true only when every
     * field, `scope` included, equals its default.
     */
    val isDefault: Boolean get() = this == AdvancedSearch()

    fun matches(record: BookRecord, readBooks: Set<String>): Boolean {
        if (!containsTerm(record.title, title)) return false
        // The blank check is needed because, with a blank term, a record with no authors would
        // make `none` return true and be rejected. Otherwise, one matching author is enough.
        if (author.trim().isNotEmpty() &&
            record.authors.none { containsTerm(it, author) }
        ) return false
        if (!containsTerm(record.publisher, publisher)) return false
        // The HTML is reduced to plain text before searching, so markup never matches the term. A
        // null description fails whenever the term is not blank.
        if (description.isNotBlank() && !containsTerm(record.descriptionHTML?.let { HtmlHelper.toPlainText(it) }, description)) return false
        if (publishedFrom != null || publishedTo != null) {
            // Setting either bound rejects records that have no publish date. Both bounds are
            // inclusive: with from=100 and to=200, a record published at 200 passes and one
            // published at 201 fails.
            val published = record.publishedAt ?: return false
            if (publishedFrom != null && published < publishedFrom!!) return false
            if (publishedTo != null && published > publishedTo!!) return false
        }

        when (readStatus) {
            ReadStatus.any -> {}
            ReadStatus.read -> if (record.id !in readBooks) return false
            ReadStatus.unread -> if (record.id in readBooks) return false
        }

        if (!matchesTags(record.tags.toLowerSet(), includeTags, excludeTags)) return false
        // A record has at most one series, so `includeSeries` with two entries can never be
        // satisfied.
        if (!matchesTags(listOfNotNull(record.series).toLowerSet(), includeSeries, excludeSeries)) return false
        if (!matchesTags(record.languages.toLowerSet(), includeLanguages, excludeLanguages)) return false
        if (!matchesTags(record.files.map { it.formatName }.toLowerSet(), includeFormats, excludeFormats)) return false

        // A missing rating counts as 0. So `ratingAtLeast`=1 rejects unrated records, while
        // `ratingAtMost` always lets them through.
        ratingAtLeast?.let { if ((record.rating ?: 0) < it) return false }
        ratingAtMost?.let { if ((record.rating ?: 0) > it) return false }
        return true
    }

    private companion object {
        /**
         * A blank term matches anything, including a null value. A non-blank term fails on a null
         * value.
         */
        fun containsTerm(value: String?, term: String): Boolean {
            val needle = term.trim()
            if (needle.isEmpty()) return true
            return value != null && FoldedTextIndex(value).find(needle) != null
        }

        fun Collection<String>.toLowerSet(): Set<String> = this.map { it.lowercase() }.toSet()

        fun matchesTags(values: Set<String>, includes: Set<String>, excludes: Set<String>): Boolean {
            // The record must hold every include and none of the excludes, with both sides
            // lowercased. With values {fiction, classic}, includes {Fiction} passes, but excludes
            // {CLASSIC} fails.
            if (!values.containsAll(includes.toLowerSet())) return false
            return excludes.toLowerSet().none { values.contains(it) }
        }
    }
}
