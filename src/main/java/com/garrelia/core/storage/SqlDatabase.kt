package com.garrelia.core.storage

import java.io.Closeable

/**
 * A connection to an SQL database that can run a query, and is
 * closed when done with.
 */
interface SqlDatabase : Closeable {
    /** The rows [sql] gives, one list per row. */
    fun query(sql: String): List<List<Any?>>
}
