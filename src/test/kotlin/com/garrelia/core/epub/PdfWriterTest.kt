/*
 * Turns a two-page DjVu into a PDF and checks the result page by page. The DjVu is built with the
 * djvulibre command-line tools from PBM bitmaps written by writePbm, and run executes each tool in
 * the temporary folder, failing with the tool's output on a nonzero exit. DjvuPageRenderer feeds
 * the pages to PdfWriter.writePdf, which encodes each page image with the jpeg function passed in.
 * PDFBox then reads the PDF back to check the page count, metadata, page sizes and pixels.
 */
package com.garrelia.core.epub

import com.garrelia.core.djvu.DjvuPageRenderer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The DjVu pages are made with djvulibre-bin (cjb2, djvm). */
class PdfWriterTest {
    /**
     * Every file the tools make goes here, and cleanUp deletes it after each test.
     */
    private val dir: File = Files.createTempDirectory("formats-djvu-pdf").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        // All output is read before waitFor so the process cannot stall on a full pipe. Because
        // stderr is merged, the failure message shows the tool's errors.
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), "${command.joinToString(" ")}: $output")
    }

    /** A bilevel page, black on its left half, as a PBM file. */
    private fun writePbm(name: String, width: Int, height: Int) {
        // Each row is padded to whole bytes. A 300-pixel row takes (300 + 7) / 8 = 38 bytes.
        val rowBytes = (width + 7) / 8
        val bits = ByteArray(rowBytes * height)
        // Only x below width / 2 is set, which makes the left half black. P4 packs the most
        // significant bit first and 1 means black, hence 0x80 shr (x % 8).
        for (y in 0 until height) for (x in 0 until width / 2) {
            bits[y * rowBytes + x / 8] = (bits[y * rowBytes + x / 8].toInt() or (0x80 shr (x % 8))).toByte()
        }
        File(dir, name).writeBytes("P4\n$width $height\n".toByteArray() + bits)
    }

    private fun jpeg(image: com.garrelia.core.djvu.RgbImage): ByteArray {
        val buffered = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        // toArgb supplies width × height pixels row by row, with a scan size equal to the width.
        buffered.setRGB(0, 0, image.width, image.height, image.toArgb(), 0, image.width)
        // TYPE_INT_RGB has no alpha channel, so the ImageIO JPEG writer accepts the image.
        return ByteArrayOutputStream().also { ImageIO.write(buffered, "jpeg", it) }.toByteArray()
    }

    @Test
    fun `a DjVu document becomes an image-only PDF, page for page`() {
        writePbm("one.pbm", 300, 150)
        // The two pages use different resolutions (150 and 100 dpi), so a writer that ignored each
        // page's own dpi would get the sizes wrong.
        run("cjb2", "-dpi", "150", "one.pbm", "one.djvu")
        writePbm("two.pbm", 200, 400)
        run("cjb2", "-dpi", "100", "two.pbm", "two.djvu")
        // djvm -c bundles the two single-page files into one document, book.djvu.
        run("djvm", "-c", "book.djvu", "one.djvu", "two.djvu")

        val pdf = File(dir, "book.pdf")
        var progress = 0.0
        PdfWriter.writePdf(DjvuPageRenderer(File(dir, "book.djvu"), null), pdf, "Two Pages", "Ada Quill", ::jpeg) { progress = it }
        assertEquals(1.0, progress)

        Loader.loadPDF(pdf).use { document ->
            assertEquals(2, document.numberOfPages)
            assertEquals("Two Pages", document.documentInformation.title)
            assertEquals("Ada Quill", document.documentInformation.author)
            // Pixels over dots per inch, in points: 300 px at 150 dpi are 144 pt.
            assertEquals(144f, document.getPage(0).mediaBox.width, 0.01f)
            // 150 px at 150 dpi is one inch, which is 72 pt.
            assertEquals(72f, document.getPage(0).mediaBox.height, 0.01f)
            assertEquals(144f, document.getPage(1).mediaBox.width, 0.01f)
            // Page two is 200 × 400 px at 100 dpi, which gives 144 × 288 pt.
            assertEquals(288f, document.getPage(1).mediaBox.height, 0.01f)
            // At scale 1 one pixel stands for one point, so page one renders at about 144 × 72 px.
            val rendered = PDFRenderer(document).renderImage(0, 1f)
            val left = rendered.getRGB(rendered.width / 4, rendered.height / 2) and 0xFF
            val right = rendered.getRGB(rendered.width * 3 / 4, rendered.height / 2) and 0xFF
            // Masking with 0xFF keeps the blue channel, which is enough for a grey page. The loose
            // thresholds leave room for JPEG artefacts.
            assertTrue(left < 60 && right > 200, "left $left, right $right")
        }
    }
}
