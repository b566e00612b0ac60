/*
 * Binds a key, name and link, then calls insertPage with the link's doc on the given client.
 */
package com.garrelia.core.readers

internal class SharedPagesFetch(
    private val key: String,
    private val name: String,
    private val link: SharedLink
) {
    suspend fun runWithClient(readers: ReadersClient): SharedPages =
        insertPage(readers, key, name, link.doc)
}
