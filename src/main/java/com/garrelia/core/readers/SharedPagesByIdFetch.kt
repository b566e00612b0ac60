/*
 * Binds a key and link, then calls deletePage with the link's doc.
 */
package com.garrelia.core.readers

internal class SharedPagesByIdFetch(
    private val key: String,
    private val link: SharedLink
) {
    suspend fun runWithClient(readers: ReadersClient): SharedPages =
        deletePage(readers, key, link.doc)
}
