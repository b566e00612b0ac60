/*
 * Serializable ranked book entry; optional fields default to null when missing.
 */
package com.garrelia.core.home

import kotlinx.serialization.Serializable

@Serializable
data class TopBook(
    val rank: Int,
    val title: String,
    val author: String,
    val coverURL: String? = null,
    val link: String? = null,
    val article: Boolean? = null,
) {
    /**
     * True only when article is explicitly true, so null and false both mean not an article.
     */
    val isArticle: Boolean get() = article == true
}
