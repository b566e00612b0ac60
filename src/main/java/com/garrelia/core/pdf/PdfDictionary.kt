/*
 * PDF dictionary offering keyed lookup of PdfObject values.
 */
package com.garrelia.core.pdf

interface PdfDictionary : PdfObject {
    operator fun get(key: String): PdfObject?
}
