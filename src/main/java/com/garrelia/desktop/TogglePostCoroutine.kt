/*
 * Sends the inverse of a post's hidden flag, then reloads the chapter's posts through
 * loadClubPosts with the list, loading, loading-more and error states, making no local edit to the
 * list.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ClubPost
import com.garrelia.core.readers.ClubReadingApi
import kotlinx.coroutines.CoroutineScope

/**
 * Flips the post's hidden flag on the server, ignoring any failure, then
 * reloads the chapter's posts.
 */
internal class TogglePostCoroutine(
    private val session: ReadersSession,
    private val post: ClubPost,
    private val clubId: Int,
    private val chapterId: Int,
    private val posts: MutableState<List<ClubPost>?>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A null flag counts as false; any failure is caught and discarded, so the reload below
        // runs either way.
        runCatching {
            ClubReadingApi.setPostHidden(session.client, post.id, clubId, !(post.hidden ?: false))
        }
        loadClubPosts(session, clubId, chapterId, posts, loading, loadingMore, error)
    }
}
