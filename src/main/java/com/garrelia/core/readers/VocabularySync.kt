package com.garrelia.core.readers

import com.garrelia.core.home.VocabularyRemoval
import com.garrelia.core.home.VocabularyWord

/**
 * Syncs the saved-word list: pulls saves and deletions made since a point in time, and pushes a single
 * save or deletion.
 */
interface VocabularySync {
    /**
     * Saves and deletions made since [since], or null when they can't be fetched.
     */
    fun pullChanges(since: Long): Pair<List<VocabularyWord>, List<VocabularyRemoval>>?

    /**
     * Pushes a single save. Returns true when it was accepted.
     */
    fun mergeWord(word: VocabularyWord): Boolean

    /**
     * Pushes a single deletion. Returns true when it was accepted.
     */
    fun mergeRemoval(removal: VocabularyRemoval): Boolean
}
