/*
 * Holds a book's files, optional cover and metadata; ImportPlan changes one only through copy,
 * setting its cover or emptying its files.
 */
package com.garrelia.core.export

import java.io.File

data class ImportedBook(
    val files: List<File>,
    val cover: File? = null,
    val metadata: File? = null,
)
