package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.home.Vocabulary
import com.garrelia.core.home.VocabularyRemoval
import com.garrelia.core.home.VocabularyWord
import com.garrelia.core.marian.LanguageResolver
import com.garrelia.core.readers.VocabularySync
import com.garrelia.core.localization.Localizer.localize as formatMessage
import java.io.File

/**
 * Keeps the vocabulary in memory, saves every change to `vocabulary.json` and
 * serves it to the sync engine through [VocabularySync]. [library] resolves the
 * books a word can be opened in.
 */
class VocabularyStore(private val library: AppState) : VocabularySync {

    private val store = JsonFileStore(
        File(AppDirectories.stateDir, "vocabulary.json"), Vocabulary.serializer()
    ) { Vocabulary() }

    /**
     * Loaded once when the store is built. Every later change goes through update.
     */
    private var vocabulary: Vocabulary = store.load()

    /** Bumped on every change so Compose readers of [words] and [removals] recompose. */
    var revision by mutableIntStateOf(0)
        private set

    // Mutates a copy, then swaps it in, saves it and bumps the revision.
    private fun <T> update(mutate: Vocabulary.() -> T): T {
        // vocabulary is reassigned only after mutate returns, so a throw leaves it and the saved
        // file as they were.
        val edited = vocabulary.copy()
        val result = edited.mutate()
        vocabulary = edited
        store.save(vocabulary)
        // revision is Compose state, so bumping it after the save makes readers of words and
        // removals recompose.
        revision++
        return result
    }

    /** The saved words; reading [revision] makes Compose recompose after a change. */
    val words: List<VocabularyWord>
        get() { revision; return vocabulary.words }

    /** The words from [Vocabulary.newWords], read like [words]. */
    val removals: List<VocabularyWord>
        get() { revision; return vocabulary.getNewWords() }

    /**
     * Because this goes through words, it also reads revision. The search is a linear scan by id.
     */
    fun findWord(id: String): VocabularyWord? = words.firstOrNull { it.id == id }

    fun addWord(word: VocabularyWord): VocabularyWord = update { upsertWord(word) }

    fun setExcluded(ids: Set<String>) {
        update { removeWords(ids) }
    }

    fun setReviewed(mode: Boolean, id: String) {
        update { markReviewed(mode, id) }
    }

    /** Marks [word] learnt, or no longer learnt. */
    fun toggleLearnt(word: VocabularyWord) = ToggleLearntAction(this, word).invoke()

    fun addEntry(translation: String, wordId: String, targetLang: String?) {
        update { editTranslation(translation, wordId, targetLang) }
    }

    /**
     * Translates a saved word from its own language, matched from its stored
     * language or else detected from the word and its sentence, into
     * [targetLang], and stores a successful result on the word.
     */
    suspend fun lookUpDefinition(wordId: String, targetLang: String, translator: TranslationManager): LookupResult {
        // A word removed since the lookup began gives Failed without calling the translator.
        val word = findWord(wordId)
            ?: return LookupResult.Failed(formatMessage("This word is no longer in your vocabulary."))
        // Detection from the word and its sentence runs only when matchLanguage returns null.
        val wordLang = LanguageResolver.matchLanguage(word.word, word.sentence, word.language)
            ?: LanguageResolver.detectLanguage(word.word, word.sentence)
        val result = translator.translate(word.word, wordLang, targetLang)
        // Only a Done result is written. Other results are returned without saving or bumping the
        // revision.
        if (result is LookupResult.Done) addEntry(result.text, wordId, targetLang)
        return result
    }

    /**
     * Opens the book a word was collected from at the word's saved position.
     * Does nothing when the book is no longer in the library. A stored
     * [VocabularyWord.format] picks the matching file; without one, or when no
     * file matches, the library's own pick is used.
     */
    fun openInBook(word: VocabularyWord) {
        val record = library.allBooks.firstOrNull { it.id == word.bookId } ?: return
        // The stored format is matched case-insensitively, for example "epub" against "EPUB".
        val file = word.format?.let { format ->
            record.files.firstOrNull { it.formatName.equals(format, ignoreCase = true) }
        } ?: library.pickBestFile(record)
        library.openBook(record, file, word.chapterPath, word.rangeStart)
    }

    // --- VocabularySync ---

    override fun pullChanges(seq: Long) = vocabulary.getChangesSince(seq)

    /**
     * The merge result comes from applyWord. The file is saved and the revision bumped even when
     * it returns false.
     */
    override fun mergeWord(word: VocabularyWord): Boolean = update { mergeWord(word) }

    override fun mergeRemoval(removal: VocabularyRemoval): Boolean = update { applyRemoval(removal) }
}
