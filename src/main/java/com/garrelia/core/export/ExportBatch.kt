/*
 * Bundles an export folder with its file list and failure strings.
 */
package com.garrelia.core.export

import java.io.File

data class ExportBatch(
    val folder: File,
    val files: List<File>,
    val failures: List<String>,
)
