/*
 * Exposes a key-to-record map as a lookup returning null when absent.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class MapLookup(private val map: Map<String, BookRecord>) : (String) -> BookRecord? {
    override fun invoke(key: String): BookRecord? = map[key]
}
