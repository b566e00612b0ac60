/*
 * PDF numeric value, with integers and reals both held as Double.
 */
package com.garrelia.core.pdf

class PdfNumber(val value: Double) : PdfObject
