package com.garrelia.core.client

/**
 * Library inventory of a Calibre server, with its default library.
 */
data class CalibreLibraryInfo(
    val defaultLibrary: String,
    val libraries: Map<String, String>
)
