package com.garrelia.core.storage

import java.io.Closeable

/**
 * A connection to a WebDAV server that can list a folder's entries, and is
 * closed when done with.
 */
interface DavConnection : Closeable {
    /** The entries at [path], one row per entry. */
    fun propfind(path: String): List<List<Any?>>
}
