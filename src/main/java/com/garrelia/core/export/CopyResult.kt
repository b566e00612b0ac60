/*
 * A copy outcome: a message on success, or the duplicate records found.
 */
package com.garrelia.core.export

import com.garrelia.core.model.BookRecord

sealed class CopyResult {
    data class Copied(val message: String) : CopyResult()
    data class Duplicates(val found: List<BookRecord>) : CopyResult()
}
