package com.garrelia.core.readers

import com.garrelia.core.model.BookFormat

/** Identifies a club copy by its list id and format. */
data class ClubCopyKey(val listID: String, val format: BookFormat)
