package com.garrelia.core.readers

/**
 * Holds no state; each check reads only its argument, so the same input always gives the same
 * answer.
 */
object ClubPostChecks {
    /**
     * Whether the first post of [page] has reactions (`reactions != null` ⇒ `true`).
     * `null` when the page has no posts.
     */
    fun checkFirstPost(page: ClubPostsPage): Boolean? =
        page.posts.firstOrNull()?.let { post -> post.reactions != null }

    /**
     * True for a 404 that is a genuine fault: the expected `no_post` and `not_reached`
     * codes are also 404s and are left out.
     */
    fun isMissingPostError(e: Throwable): Boolean =
        e is ApiException && e.status == 404 && e.code != "no_post" && e.code != "not_reached"
}
