/*
 * Serializable page of ClubPost entries; if a field is absent, posts decodes as empty and more as
 * false.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class ClubPostsPage(val posts: List<ClubPost> = emptyList(), val more: Boolean = false)
