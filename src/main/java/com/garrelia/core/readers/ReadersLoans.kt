/*
 * Holds a reader's loans as two serializable lists: lent and borrowed.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Empty-list defaults let decoding succeed when either field is missing.
 */
@Serializable
data class ReadersLoans(
    val lent: List<ReadersLoan> = emptyList(),
    val borrowed: List<ReadersLoan> = emptyList(),
)
