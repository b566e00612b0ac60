/*
 * Sends the inverse of a post's spoiler flag to the server; on success it passes submitPost a
 * mapper that flips the flag on a copy, and on failure it hands the saving and error states to
 * recordLoadError.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ClubPost
import com.garrelia.core.readers.ClubReadingApi
import kotlinx.coroutines.CoroutineScope

/**
 * Flips a post's spoiler flag on the server, then mirrors the change in the
 * loaded list.
 */
internal class LikePostCoroutine(
    private val session: ReadersSession,
    private val post: ClubPost,
    private val clubId: Int,
    private val posts: MutableState<List<ClubPost>?>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A null flag counts as false, so null or false sends true and true sends false.
        runCatching { ClubReadingApi.setPostSpoiler(session.client, post.id, clubId, !(post.spoiler ?: false)) }
            .onSuccess { submitPost(posts, post) { mapped -> copyWithLikeToggled(post, mapped) } }
            .onFailure { recordLoadError(saving, error, it) }
    }
}

/**
 * For example, spoiler true becomes null, while null or false becomes true.
 */
private fun copyWithLikeToggled(post: ClubPost, mapped: ClubPost): ClubPost =
    mapped.copy(spoiler = if (post.spoiler == true) null else true)
