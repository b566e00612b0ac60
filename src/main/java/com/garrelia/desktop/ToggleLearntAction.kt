/*
 * Toggles a word's learnt state: mode is true when the word has no learnt value, and false
 * otherwise.
 */
package com.garrelia.desktop

import com.garrelia.core.home.VocabularyWord

internal class ToggleLearntAction(
    private val store: VocabularyStore,
    private val word: VocabularyWord,
) : () -> Unit {
    override fun invoke() {
        store.setReviewed(mode = word.learnt == null, id = word.id)
    }
}
