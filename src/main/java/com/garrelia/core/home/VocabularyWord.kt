package com.garrelia.core.home

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A word saved in the vocabulary, with its translations and where it was found.
 */
@Serializable
@Suppress("detekt:LongParameterList")
data class VocabularyWord(
    val id: String = UUID.randomUUID().toString(),
    val word: String,
    val translation: String? = null,
    val language: String? = null,
    val translationLanguage: String? = null,
    val sentence: String? = null,
    val bookId: String? = null,
    val bookTitle: String? = null,
    /** Source format name. */
    val format: String? = null,
    /** Chapter path within the book, when known. */
    val chapterPath: String? = null,
    /** Start position the entry was captured at, where available. */
    val rangeStart: Int? = null,
    val added: Long = System.currentTimeMillis(),
    /** When the entry was last met; defaults to [added]. */
    val lastMet: Long = added,
    /** Number of times the entry has been met. */
    val met: Int = 1,
    /** When the entry was marked learnt; null when still to be learnt. */
    val learnt: Long? = null,
    /** When the entry was last changed; null if never. */
    val changedAt: Long? = null,
    /** Translations beyond the primary one. */
    val moreTranslations: List<VocabularyTranslation>? = null,
) {
    /** The entry's modified time, falling back to the later of [lastMet] and [added]. */
    val effectiveChangedAt: Long
        get() = changedAt ?: maxOf(lastMet, added)

    /** Every translation, the non-empty primary one first, then [moreTranslations]. */
    val allTranslations: List<VocabularyTranslation>
        get() {
            // An empty primary text yields no entry, even if translationLanguage is set.
            val primary =
                translation?.takeIf { it.isNotEmpty() }?.let {
                    VocabularyTranslation(translationLanguage, it)
                }
            return listOfNotNull(primary) + (moreTranslations.orEmpty())
        }

    /** The trimmed word normalized by [Vocabulary.normalize]. */
    val normalizedWord: String
        get() = Vocabulary.normalize(word.trim())

    /** The translation stored for the given language, if any. */
    fun findTranslation(language: String?): String? {
        val key = normalize(language)
        return allTranslations.firstOrNull { it.languageKey == key }?.text
    }

    /**
     * A copy with the translation for [language] upserted: replaces the
     * matching-language entry, or the first unknown-language entry, or
     * appends a new one. Without a language, the first entry's text is replaced.
     */
    fun withTranslation(
        text: String,
        language: String?,
    ): VocabularyWord {
        val updated = allTranslations.toMutableList()
        val entry = VocabularyTranslation(language, text)
        if (!language.isNullOrEmpty()) {
            val index = updated.indexOfFirst { it.languageKey == entry.languageKey }
            when {
                index >= 0 -> updated[index] = entry
                else -> {
                    // Before appending, an entry without a language is taken over by the new
                    // language.
                    val unknown = updated.indexOfFirst { it.languageKey.isEmpty() }
                    if (unknown >= 0) updated[unknown] = entry else updated.add(entry)
                }
            }
        } else if (updated.isEmpty()) {
            updated.add(entry)
        } else {
            // With no language given, only the text changes and the first entry keeps its
            // language.
            val first = updated[0]
            updated[0] = first.copy(text = text)
        }
        return withTranslations(updated)
    }

    /** A copy with the translation for [language] removed; without a language, the first one is removed. */
    fun withoutTranslation(language: String?): VocabularyWord {
        val updated = allTranslations
        val key = normalize(language)
        // With no language, the primary (first) entry is dropped; an empty list stays empty.
        val remaining =
            if (!language.isNullOrEmpty()) updated.filter { it.languageKey != key } else updated.drop(1)
        return withTranslations(remaining)
    }

    private fun withTranslations(list: List<VocabularyTranslation>): VocabularyWord {
        val first = list.firstOrNull()
        val rest = list.drop(1)
        // The first entry becomes the primary fields. An empty list clears the text but keeps the
        // old translationLanguage, and no extra entries are stored as null.
        return copy(
            translation = first?.text,
            translationLanguage = if (list.isEmpty()) translationLanguage else list[0].language,
            moreTranslations = rest.ifEmpty { null },
        )
    }

    companion object {
        /** Reduces a language tag to its primary subtag, keeping the Chinese script variant. */
        fun normalize(tag: String?): String {
            // A null or empty tag gives "", the key that counts as no language.
            if (tag.isNullOrEmpty()) return ""
            val lower = tag.lowercase()
            if (lower.startsWith("zh")) {
                // Chinese keeps its script: "zh-TW", "zh-HK" and "zh-Hant" give "zh-hant", while
                // "zh", "zh-CN" and other zh tags give "zh-hans".
                return if (lower.contains("hant") || lower.replace('_', '-').let { it.endsWith("-tw") || it.endsWith("-hk") }) {
                    "zh-hant"
                } else {
                    "zh-hans"
                }
            }
            // Keeps only the part before the first '-' or '_': "en-US" and "pt_BR" become "en" and
            // "pt".
            return lower.split('-', '_').firstOrNull().orEmpty()
        }
    }
}
