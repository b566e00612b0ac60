package com.garrelia.desktop

import java.io.File

interface FileImporter {
    /** Returns true when the file is accepted. */
    fun accept(file: File): Boolean
    /**
     * It is read separately from accept, and each implementation sets its range.
     */
    val progress: Double
    fun cancel()
}
