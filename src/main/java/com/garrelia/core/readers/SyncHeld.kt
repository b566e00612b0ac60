/*
 * Bundles a book id, its format, the format name and a BookRef key.
 */
package com.garrelia.core.readers

import com.garrelia.core.model.BookFormat

data class SyncHeld(val bookId: String, val format: BookFormat, val formatName: String, val key: BookRef)
