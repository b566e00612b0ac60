package com.garrelia.core.pdf

interface PdfStream : PdfObject {
    /** Stable identifier, used as a cache key. */
    val key: Any
    val dict: PdfDictionary
    /**
     * Null when there are no contents; hashing and faint checks then use the dictionary alone.
     */
    val data: StreamData?
}
