package com.garrelia.desktop

import com.garrelia.core.markup.PageRect
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.reader.StyledText
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.jupiter.api.Test

/** A PDF is read aloud page by page: its own words, or those recognised on a scanned page, marked where they stand. */
class PagesReadAloudTest {
    private val controller = LibraryController()

    @AfterTest
    fun cleanUp() {
        TesseractOcr.recognizerOverride = null
    }

    @Test
    fun `a PDF's words and a scanned page's recognised words are read aloud and found on their page`() = runBlocking {
        val pdf = File.createTempFile("aloud", ".pdf")
        PDDocument().use { doc ->
            val page = PDPage(PDRectangle.LETTER)
            doc.addPage(page)
            PDPageContentStream(doc, page).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 18f)
                it.newLineAtOffset(72f, 700f)
                it.showText("The harbour sleeps under the moon.")
                it.endText()
            }
            // A page with no words of its own, as a scan is.
            doc.addPage(PDPage(PDRectangle.LETTER))
            doc.save(pdf)
        }
        // Recognition gives one line across the top quarter of the scanned page.
        TesseractOcr.recognizerOverride = { _, _ ->
            listOf(StyledText.create("Boats come home", PageRect(0.1, 0.2, 0.5, 0.25), listOf("Boats come home" to PageRect(0.1, 0.2, 0.5, 0.25))))
        }
        val record = controller.createRecordFromFile(pdf)
        pdf.delete()
        val file = record.files.single()
        val local = assertNotNull(controller.findLocalFile(record, file))
        try {
            assertTrue(controller.readAloud.canReadAloud(record))
            withContext(Dispatchers.Main) {
                controller.readAloud.add(record, file, local, 0, null, false, null, false)
            }
            val tts = controller.readAloud.tts
            withTimeout(20_000) { while (tts.currentChapter == null) delay(20) }
            val piece = assertNotNull(tts.currentChapter)
            assertEquals(0, tts.chapterIndex)
            val pages = assertNotNull(controller.readAloud.pages)
            // The spoken words are marked on the page, in fractions of its size, near its top.
            val marks = pages.getHighlightRects(0, piece.offset, piece.length)
            assertTrue(marks.isNotEmpty())
            assertTrue(marks.all { it.minX > 0.0 && it.maxX < 1.0 && it.minY > 0.0 && it.maxY < 0.25 })
            // The scanned page is read by recognition, and its words are marked where they were recognised.
            assertEquals("Boats come home", pages.loadPage(1).text)
            val boats = pages.getHighlightRects(1, 0, 5).single()
            assertEquals(0.1, boats.minX, 0.01)
            assertEquals(0.2, boats.minY, 0.01)
            assertTrue(boats.maxX < 0.5)
        } finally {
            withContext(Dispatchers.Main) { controller.readAloud.stop() }
            local.parentFile.deleteRecursively()
        }
    }

    @Test
    fun `a book whose preferred file is not downloaded is read aloud from its file on this computer`() {
        val pdf = File.createTempFile("aloud", ".pdf")
        PDDocument().use { it.addPage(PDPage()); it.save(pdf) }
        val local = controller.createRecordFromFile(pdf).also { pdf.delete() }
        // The EPUB, preferred and listed first, is still on the server.
        val record = local.copy(files = listOf(BookFile("EPUB", BookFormat.epub, "https://library.invalid/book.epub")) + local.files)
        controller.updatePreferences { it.copy(preferredFormats = it.preferredFormats + (record.key to "EPUB")) }
        try {
            assertTrue(controller.readAloud.canReadAloud(record))
        } finally {
            controller.updatePreferences { it.copy(preferredFormats = it.preferredFormats - record.key) }
            controller.findLocalFile(local, local.files.single())?.parentFile?.deleteRecursively()
        }
    }
}
