/*
 * PDF boolean value wrapping a Kotlin Boolean.
 */
package com.garrelia.core.pdf

class PdfBoolean(val value: Boolean) : PdfObject
