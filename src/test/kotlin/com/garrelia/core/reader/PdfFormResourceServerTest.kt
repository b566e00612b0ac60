/*
 * Checks what PdfFormResourceServer.serve answers for a request path: a status, a content type and
 * a body. The form page, its script and stylesheet, the pdf.js files and the given PDF under
 * /document.pdf each come back with 200, and any other path gets 404 and no body. Each test writes
 * its PDF into its own temporary directory, which cleanUp deletes afterwards.
 */
package com.garrelia.core.reader

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PdfFormResourceServerTest {
    private val dir: File = Files.createTempDirectory("reader-form").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun `the form page, pdf-js and the document are served, nothing else`() {
        val document = File(dir, "form.pdf").apply { writeBytes("%PDF-1.7 form".toByteArray()) }

        val page = PdfFormResourceServer.serve("/PDFForm/index.html", document)
        assertEquals(200, page.status)
        assertEquals("text/html; charset=utf-8", page.contentType)
        val html = String(page.body!!)
        assertTrue("/pdfjs/build/pdf.js" in html && "form.js" in html)
        // Every file the page asks for is there.
        for (path in listOf("/PDFForm/form.js", "/PDFForm/form.css", "/pdfjs/build/pdf.js", "/pdfjs/build/pdf.worker.js")) {
            assertEquals(200, PdfFormResourceServer.serve(path, document).status, path)
        }
        // A path with a doubled leading slash must still be served, and as JavaScript.
        assertEquals("text/javascript; charset=utf-8", PdfFormResourceServer.serve("//pdfjs/build/pdf.js", document).contentType)
        val pdf = PdfFormResourceServer.serve("/document.pdf", document)
        assertContentEquals(document.readBytes(), pdf.body)
        assertEquals("application/pdf", pdf.contentType)

        // A bare folder, a path climbing out with .., an unknown folder and a missing file in a
        // known folder are all refused the same way.
        for (path in listOf("/pdfjs", "/pdfjs/../PDFForm/index.html", "/other/index.html", "/PDFForm/missing.js")) {
            val refused = PdfFormResourceServer.serve(path, document)
            assertEquals(404, refused.status, path)
            assertNull(refused.body)
        }
        // The document is read when it is requested, so once the file is deleted its route also
        // answers 404.
        document.delete()
        assertEquals(404, PdfFormResourceServer.serve("/document.pdf", document).status)
    }
}
