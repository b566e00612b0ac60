/*
 * Holds the files saved for a whole book alongside a list of failure texts.
 */
package com.garrelia.desktop

import java.io.File

data class SavedWholeBook(
    val files: List<File>,
    val failures: List<String>,
)
