/*
 * Sealed marker interface that PDF values such as PdfString and PdfStream implement.
 */
package com.garrelia.core.pdf

sealed interface PdfObject
