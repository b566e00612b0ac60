/*
 * Pairs a PDF string's raw bytes, kept private, with its readable text.
 */
package com.garrelia.core.pdf

class PdfString(private val bytes: ByteArray, val text: String) : PdfObject
