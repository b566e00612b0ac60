/*
 * Deletes a post on the server; on success removes it by id from the loaded list, otherwise passes
 * the saving and error states with the throwable to recordLoadError.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ClubPost
import com.garrelia.core.readers.ClubReadingApi
import kotlinx.coroutines.CoroutineScope

/**
 * Deletes a post on the server and drops it from the loaded list.
 */
internal class RemovePostCoroutine(
    private val session: ReadersSession,
    private val post: ClubPost,
    private val clubId: Int,
    private val posts: MutableState<List<ClubPost>?>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A null list stays null, and every post sharing the deleted id is dropped.
        runCatching { ClubReadingApi.deletePost(session.client, post.id, clubId) }
            .onSuccess { posts.set(posts.get()?.filter { kept -> kept.id != post.id }) }
            .onFailure { recordLoadError(saving, error, it) }
    }
}
