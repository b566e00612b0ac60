/*
 * Opens one JDBC connection to the SQLite file at construction and runs each query on a fresh
 * statement, closing the statement and result set afterwards. Each row becomes a list in column
 * order.
 */
package com.garrelia.desktop

import com.garrelia.core.storage.SqlDatabase
import java.io.File
import java.sql.DriverManager

/** Runs SQL queries against a SQLite database file over one JDBC connection. */
class SqliteDatabase(file: File) : SqlDatabase {

    private val connection = run {
        // Load the SQLite JDBC driver explicitly before opening the connection.
        Class.forName("org.sqlite.JDBC")
        DriverManager.getConnection("jdbc:sqlite:${file.path}")
    }

    override fun query(query: String): List<List<Any?>> =
        connection.createStatement().use { stmt ->
            stmt.executeQuery(query).use { rs ->
                val columnCount = rs.metaData.columnCount
                buildList {
                    while (rs.next()) {
                        // Int widens to Long and Float to Double, and anything other than Long,
                        // Double or String (blobs included) becomes null, so a row (7, 2.5, blob)
                        // reads [7L, 2.5, null].
                        add((1..columnCount).map { i ->
                            when (val v = rs.getObject(i)) {
                                is Int -> v.toLong()
                                is Float -> v.toDouble()
                                is Long, is Double, is String -> v
                                else -> null
                            }
                        })
                    }
                }
            }
        }

    override fun close() = connection.close()
}
