/*
 * Serializable loan state; every field defaults to empty, so omitted fields decode to empty
 * collections.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class LoanMemory(
    val borrowed: List<BorrowedBook> = emptyList(),
    val sendsWhenTaken: Set<Int> = emptySet(),
    val lendFormats: Map<Int, List<String>> = emptyMap(),
)
