package com.garrelia.core.home

import kotlinx.serialization.Serializable

/**
 * Home top-list preferences:
 *   - [region] — the chosen region, or null when none was picked.
 *   - [hidden] — lists the user turned off.
 *   - [added]  — lists the user added.
 */
@Serializable
data class TopListChoices(
    val region: String? = null,
    val hidden: Set<TopListSource> = emptySet(),
    val added: Set<TopListSource> = emptySet(),
)
