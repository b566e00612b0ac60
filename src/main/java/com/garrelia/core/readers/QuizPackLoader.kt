/*
 * Returns the offline store's quiz pack for the edition and language fixed at construction.
 */
package com.garrelia.core.readers

import kotlinx.coroutines.CoroutineScope

class QuizPackLoader(private val store: OfflineQuizStore, private val language: String, private val edition: String) {
    suspend fun runLoad(scope: CoroutineScope): QuizPack? = store.loadPack(edition, language)
}
