/*
 * Export formats, each with a label looked up through Localizer on every read.
 */
package com.garrelia.core.export

import com.garrelia.core.localization.Localizer

enum class ExportFormat {
    files,
    zip,
    calibreLibrary,
    calibreLibraryZip;

    val label: String
        get() = when (this) {
            files -> Localizer.localize("Individual Files")
            zip -> Localizer.localize("One ZIP File")
            calibreLibrary -> Localizer.localize("calibre Library with Database")
            calibreLibraryZip -> Localizer.localize("calibre Library as One ZIP File")
        }

    companion object {
        /**
         * Leaves out calibreLibrary, so only three of the four formats are offered.
         */
        val selectableFormats: List<ExportFormat> = listOf(files, zip, calibreLibraryZip)
    }
}
