package com.garrelia.core.readers

/**
 * Which book a sync change belongs to: the library it is kept in, the hash that names its file
 * there, and its title.
 */
data class BookRef(val library: String, val hash: String, val title: String) {
    /** What ties a change to the local books it applies to: the same file, by its hash. */
    val workKey: String get() = hash
}
