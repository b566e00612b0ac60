/*
 * Opens PDFs through PDFBox and routes passwords through PdfPasswordManager. openDocument and
 * unlockWithPassword hand the manager a callback that loads or checks the file, and loadDocument
 * turns a rejected password into null.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.PdfPasswordManager
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException

object PdfLoader {

    fun openDocument(file: File): PDDocument =
        PdfPasswordManager.requirePassword(file) { pw -> openWithPassword(file, pw) }

    // Any failure while opening counts as a wrong password
    fun isPasswordCorrect(file: File, password: String): Boolean =
        runCatching { loadDocument(file, password)?.use { _ -> true } ?: false }.getOrDefault(false)

    fun unlockWithPassword(password: String, file: File, save: Boolean) =
        PdfPasswordManager.storePassword(password, file, save) { pw -> checkPassword(file, pw) }

    private fun openWithPassword(file: File, password: String): PDDocument? =
        loadDocument(file, password)

    private fun checkPassword(file: File, password: String): Boolean =
        isPasswordCorrect(file, password)

    /**
     * Only InvalidPasswordException becomes null, and any other load error reaches the caller.
     */
    private fun loadDocument(file: File, password: String): PDDocument? = try {
        Loader.loadPDF(file, password)
    } catch (_: InvalidPasswordException) {
        null
    }
}
