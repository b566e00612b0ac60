/*
 * PDF array value: an ordered list of PdfObject items.
 */
package com.garrelia.core.pdf

class PdfArray(val items: List<PdfObject>) : PdfObject
