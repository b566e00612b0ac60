/*
 * Ways to resolve a duplicate: keep both, or replace or add missing formats to an existing record.
 */
package com.garrelia.core.export

import com.garrelia.core.model.BookRecord

sealed class DuplicateResolution {
    data object KeepBoth : DuplicateResolution()

    data class Replace(val existing: BookRecord) : DuplicateResolution()

    data class AddMissingFormats(val existing: BookRecord) : DuplicateResolution()
}
