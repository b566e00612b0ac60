package com.garrelia.core.pdf

import java.util.IdentityHashMap

/**
 * Identity-keyed maps: keys compare by identity, not by `equals`.
 *
 * Entries are never evicted here.
 */
class IdentityCache {
    /**
     * Independent maps: an object may have a timestamp without a flag.
     */
    val timestamps = IdentityHashMap<Any, Long>()
    val flags = IdentityHashMap<Any, Boolean>()
}
