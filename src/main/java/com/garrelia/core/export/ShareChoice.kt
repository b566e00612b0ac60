package com.garrelia.core.export

/** Which formats of a book are shared, what comes with them, and how they are packed. */
data class ShareChoice(
    val formats: Set<String>,
    val details: Boolean = true,
    val notes: Boolean = false,
    val theme: Boolean = false,
    val fonts: Boolean = false,
    val kind: ExportFormat = ExportFormat.zip,
)
