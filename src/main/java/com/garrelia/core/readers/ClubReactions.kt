/*
 * Wraps a list of ClubPost reactions for kotlinx serialization; absent input decodes as empty.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
internal data class ClubReactions(val reactions: List<ClubPost.Reaction> = emptyList())
