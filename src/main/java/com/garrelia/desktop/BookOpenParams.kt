/*
 * Bundles a book record, a reading theme, a source string and a Boolean completion callback.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReadingTheme

class BookOpenParams(
    val book: BookRecord,
    val session: ReadingTheme,
    val source: String,
    val onComplete: (Boolean) -> Unit
)
