/*
 * Serializable titled list of TopBook entries, tagged with its source and optional as-of text.
 */
package com.garrelia.core.home

import kotlinx.serialization.Serializable

@Serializable
data class TopList(
    val id: String,
    val title: String,
    val source: String,
    val sourceURL: String? = null,
    val asOf: String? = null,
    val books: List<TopBook>,
    ) {
    companion object}
