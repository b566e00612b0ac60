/*
 * Tags an identifier value with its kind; the private value leaves only through toKey.
 */
package com.garrelia.core.readers

data class ProgressRung(val kind: RungKind, private val value: String) {
    enum class RungKind { uuid, isbn, work }

    /** Stable id string "kind:value". */
    fun toKey(): String = "${kind.name}:$value"
}
