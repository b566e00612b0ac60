package com.garrelia.desktop

import org.sqlite.Function

/** Bridges a Kotlin callback onto xerial's org.sqlite.Function: the arguments are passed as text,
 *  and the callback's result is returned as text, or as SQL NULL when it is null. */
internal class SqliteFunctionAdapter(private val callback: (List<Any?>) -> Any?) : Function() {
    override fun xFunc() {
        // Every argument is read as text, so numbers reach the callback as strings.
        val row = (0 until args()).map { value_text(it) }
        val value = callback(row)
        if (value == null) result() else result(value.toString())
    }
}
