/*
 * Access-ordered map that evicts the least recently used entry once it holds more than 24.
 */
package com.garrelia.core.markup

internal class LruByteCache : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean =
        size > 24
}
