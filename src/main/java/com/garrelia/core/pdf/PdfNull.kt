/*
 * Singleton that stands for the PDF null object.
 */
package com.garrelia.core.pdf

object PdfNull : PdfObject
