/*
 * Reads a PdfDictionary entry and returns it only when it has the expected type, so a missing key
 * and a wrong-typed value both give null rather than an exception.
 */
package com.garrelia.core.pdf

/** Typed accessors for PdfDictionary entries. */
object PdfObjectUtils {

    fun getNameEntry(dict: PdfDictionary, key: String): String? =
        (dict[key] as? PdfName)?.name

    fun getDictEntry(dict: PdfDictionary, key: String): PdfDictionary? =
        dict[key] as? PdfDictionary

    fun getNumberEntry(dict: PdfDictionary, key: String): Double? =
        (dict[key] as? PdfNumber)?.value

    fun getTextEntry(dict: PdfDictionary, key: String): String? =
        (dict[key] as? PdfString)?.text

    fun getStreamEntry(dict: PdfDictionary, key: String): PdfStream? =
        dict[key] as? PdfStream

    fun getArrayEntry(dict: PdfDictionary, key: String): PdfArray? =
        dict[key] as? PdfArray

    /**
     * Accepts only finite whole numbers: 3.0 gives 3, while 2.5 or infinity give null, and NaN
     * also fails the floor comparison.
     */
    fun getLongEntry(dict: PdfDictionary, key: String): Long? =
        getNumberEntry(dict, key)
            ?.takeIf { it == kotlin.math.floor(it) && !it.isInfinite() }
            ?.toLong()
}
