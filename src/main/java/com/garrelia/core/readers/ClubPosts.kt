/*
 * Serializable holder for a list of ClubPost entries, visible only within this file.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
private data class ClubPosts(val posts: List<ClubPost> = emptyList())
