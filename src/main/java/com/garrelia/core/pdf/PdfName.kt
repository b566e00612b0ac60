/*
 * PDF name value, holding its text in name.
 */
package com.garrelia.core.pdf

class PdfName(val name: String) : PdfObject
