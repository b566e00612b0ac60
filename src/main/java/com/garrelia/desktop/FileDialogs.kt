/*
 * Exposes file and directory pickers as function-valued properties: each shows its dialog and
 * returns the chosen File, or null when nothing is chosen. The object also holds one shared
 * HttpTransport instance, typed as HttpClient.
 */
package com.garrelia.desktop

import com.garrelia.core.notes.HttpClient
import com.garrelia.core.notes.HttpTransport
import java.awt.FileDialog
import java.io.File
import javax.swing.JFileChooser

object FileDialogs {

    val saveFileWithName: (String, String) -> File? = { title, initialName ->
        createFileDialog(title, FileDialog.SAVE).run {
            // Assigning file before the dialog is shown pre-fills the suggested name.
            file = initialName
            isVisible = true
            // The file is null on cancel; otherwise it is resolved against the chosen directory.
            file?.let { File(directory, it) }
        }
    }

    val chooseDirectory: (title: String) -> File? = { title ->
        JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }.run {
            // showSaveDialog is modal; any result but APPROVE_OPTION, such as cancel or error,
            // yields null.
            if (showSaveDialog(null) == JFileChooser.APPROVE_OPTION) selectedFile else null
        }
    }

    val openFileDialog: (title: String) -> File? = { title ->
        createFileDialog(title, FileDialog.LOAD).run {
            isVisible = true
            file?.let { File(directory, it) }
        }
    }

    val notesTransport: HttpClient = HttpTransport()
}
