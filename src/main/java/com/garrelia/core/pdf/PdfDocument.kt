/*
 * An opened PDF: indexed pages, the Info dictionary, and saving with a CleanPlan; callers close
 * it.
 */
package com.garrelia.core.pdf

import java.io.Closeable
import java.io.File

interface PdfDocument : Closeable {
    val pageCount: Int

    fun getPage(index: Int): PdfDictionary?

    val info: PdfDictionary?

    /** 按 plan 把清洗后的文档写到 destination。 */
    fun save(destination: File, plan: CleanPlan)
}
