package com.garrelia.core.export

import java.io.Closeable

/** An open SQL session, closed when done. */
interface SqlSession : Closeable {
    fun exec(sql: String)
    fun execWithParams(sql: String, params: List<Any?>)
    /**
     * Returns every row at once, while forEachRow visits them one at a time.
     */
    fun query(sql: String, args: List<Any?> = emptyList()): List<List<Any?>>
    fun lastInsertRowId(): Long

    /**
     * Visits the rows of [sql] one at a time. Returns false when the
     * session cannot do that, which is what the default does.
     */
    fun forEachRow(sql: String, limit: Int, consume: (List<Any?>) -> Any?): Boolean = false
}
