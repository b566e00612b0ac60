/*
 * Opens one JDBC connection to the SQLite file at construction, and every statement and query runs
 * on it, with params bound by position from index 1. A parameterized INSERT is followed by a
 * last_insert_rowid() read on the same connection, and the result is kept for lastInsertRowId().
 * forEachRow registers a SQL function rather than reading rows.
 */
package com.garrelia.desktop

import com.garrelia.core.export.SqlSession
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import org.sqlite.Function

/** Executes statements and queries against a SQLite database file over one JDBC connection. */
class SqliteStatementRunner(file: File) : SqlSession {

    private val connection: Connection = run {
        Class.forName("org.sqlite.JDBC")
        DriverManager.getConnection("jdbc:sqlite:${file.path}")
    }
    /**
     * Stays 0 until the first INSERT run through execWithParams; exec() never changes it.
     */
    private var lastInsertRowId: Long = 0

    override fun exec(sql: String) {
        connection.createStatement().use { it.executeUpdate(sql) }
    }

    override fun execWithParams(sql: String, params: List<Any?>) {
        connection.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
            ps.executeUpdate()
        }
        // Capture the rowid of an INSERT so SqlSession.changeCount can report it.
        if (sql.trimStart().startsWith("INSERT", ignoreCase = true)) {
            // The INSERT check ignores case and leading whitespace, so " insert …" counts, but a
            // statement that opens with WITH does not.
            connection.createStatement().use { stmt ->
                stmt.executeQuery("SELECT last_insert_rowid()").use { rs ->
                    rs.next(); lastInsertRowId = rs.getLong(1)
                }
            }
        }
    }

    override fun lastInsertRowId(): Long = lastInsertRowId

    override fun query(sql: String, params: List<Any?>): List<List<Any?>> =
        connection.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
            ps.executeQuery().use { rs ->
                val columnCount = rs.metaData.columnCount
                buildList {
                    while (rs.next()) {
                        // Unlike SqliteDatabase.query, other types such as blobs pass through
                        // unchanged; only Int and Float widen, so 7 becomes 7L.
                        add((1..columnCount).map { i ->
                            when (val v = rs.getObject(i)) {
                                is Int -> v.toLong()
                                is Float -> v.toDouble()
                                else -> v
                            }
                        })
                    }
                }
            }
        }

    /**
     * Uses `sql` as the function name, and each later call of that function in SQL hands its
     * arguments to the callback as text. Always returns true.
     */
    override fun forEachRow(sql: String, columnCount: Int, callback: (List<Any?>) -> Any?): Boolean {
        // Registers a SQL function named `sql` on the connection, backed by the callback.
        Function.create(connection, sql, SqliteFunctionAdapter(callback))
        return true
    }

    override fun close() = connection.close()
}
