/*
 * Wraps chooseUploadFiles as a function object that takes no arguments.
 */
package com.garrelia.desktop

import java.io.File

/** Function reference to [chooseUploadFiles]. */
object ChooseUploadFilesRef : () -> List<File> {
    fun chooseFiles() = chooseUploadFiles()

    override fun invoke() = chooseFiles()
}
