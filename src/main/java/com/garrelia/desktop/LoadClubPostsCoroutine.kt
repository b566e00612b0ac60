package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ClubPost
import com.garrelia.core.readers.ClubReadingApi
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches a page of a chapter's posts before the given anchor post and puts
 * the ones not already held in front of the loaded list. The page's flag is
 * stored as whether more posts remain.
 */
internal class LoadClubPostsCoroutine(
    private val session: ReadersSession,
    private val clubId: Int,
    private val chapterId: Int,
    private val anchor: ClubPost,
    private val posts: MutableState<List<ClubPost>?>,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            // Asks for at most 30 posts older than the anchor by passing its id as before.
            ClubReadingApi.getChapterPosts(
                session.client, clubId, chapterId,
                limit = 30,
                before = anchor.id,
            )
        }.onSuccess { page ->
            val loaded = posts.get().orEmpty()
            // Skip posts already held, matched by id.
            val older = page.posts.filter { incoming -> loaded.none { it.id == incoming.id } }
            // A null list counts as empty. Older posts go in front: loaded [5, 6] plus page [3, 4,
            // 5] gives [3, 4, 5, 6].
            posts.set(older + loaded)
            hasMore.set(page.more)
        }.onFailure { error.set(it.message) }
    }
}
