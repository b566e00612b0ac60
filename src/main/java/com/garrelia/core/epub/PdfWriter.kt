package com.garrelia.core.epub

import com.garrelia.core.djvu.DjvuPageRenderer
import com.garrelia.core.djvu.RgbImage
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

/** Writes rendered pages out as a PDF file: every page is rendered, encoded as JPEG and wrapped
 *  into a minimal PDF with one image per page.
 */
object PdfWriter {

    /**
     * Render every page of [document] and write a flat PDF to [file].
     * [imageEncoder] turns a rendered page into JPEG bytes; [progress] receives 0.0…1.0 as pages
     * complete. Throws on a document with no pages.
     *
     * A page is sized from its reported dimensions when known (falling back to 2550 x 3300) and its
     * DPI (at least 25), and rendered with its longer side capped at 3600. Each rendered page becomes
     * one JPEG XObject drawn to fill its MediaBox.
     */
    fun writePdf(
        document: DjvuPageRenderer,
        file: File,
        title: String,
        author: String?,
        imageEncoder: (RgbImage) -> ByteArray,
        progress: (Double) -> Unit,
    ) {
        // An empty document fails here, before the file is opened, so an existing file at that
        // path is left untouched.
        if (document.pageCount <= 0) throw ConversionPlanner.ConversionException("The file could not be read.")

        // Maps each object number to the byte offset of its "N 0 obj" line; the cross-reference
        // table is built from it at the end.
        val offsets = HashMap<Int, Long>()
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0L)
            // PDF file header — the comment bytes mark the file as binary.
            writeAscii(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n")

            val pageRefs = ArrayList<Int>()
            // Objects 1 to 3 are written last, once the page list is known. Page 0 takes objects
            // 4, 5 and 6, page 1 takes 7, 8 and 9, and so on. After n pages nextObject is 4 + 3n,
            // which is the xref count and /Size.
            var nextObject = 4 // 1 = Catalog, 2 = Pages, 3 = Info; pages start at 4, 3 objects each.
            for (pageIndex in 0 until document.pageCount) {
                val size = document.getPageSize(pageIndex)
                val pageWidth = size?.let { it.first } ?: 2550
                val pageHeight = size?.let { it.second } ?: 3300
                // The floor of 25 keeps the division below away from zero. Example: 2550 px at 300
                // DPI gives 2550 / 300 * 72 = 612.00 pt.
                val dpi = maxOf(document.getDpi(pageIndex), 25).toDouble()
                // The cap only limits the pixel size of the image. The `cm` matrix stretches it to
                // the page's point size, so the printed size stays the same.
                val image = document.renderScaled(pageIndex, maxOf(pageWidth, pageHeight).coerceAtMost(3600))
                val pageObject = nextObject
                val contentObject = nextObject + 1
                // This number is reserved even when no image is written, so it can stay absent
                // from offsets and appear as free in the xref.
                val imageObject = nextObject + 2
                nextObject += 3
                pageRefs.add(pageObject)
                // Page dimensions in PDF points (1 pt = 1/72 in).
                val wPt = formatDecimal(pageWidth / dpi * 72)
                val hPt = formatDecimal(pageHeight / dpi * 72)

                writeObjectHeader(offsets, out, pageObject)
                writeAscii(
                    out,
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $wPt $hPt] " +
                        "/Contents $contentObject 0 R /Resources << " +
                        (if (image != null) "/XObject << /I $imageObject 0 R >>" else "") + " >> >>\nendobj\n",
                )

                // The page content stream draws the image to fill the MediaBox.
                val content =
                    if (image != null) {
                        "q $wPt 0 0 $hPt 0 0 cm /I Do Q\n".toByteArray(Charsets.UTF_8)
                    } else {
                        // A page that failed to render still gets a page and an empty content
                        // stream, so it comes out blank.
                        ByteArray(0)
                    }
                writeObjectHeader(offsets, out, contentObject)
                // /Length counts only the content bytes, not the line break written before
                // "endstream".
                writeAscii(out, "<< /Length ${content.size} >>\nstream\n")
                out.write(content)
                writeAscii(out, "\nendstream\nendobj\n")

                if (image != null) {
                    // The image is encoded before its header is written, so /Length is known up
                    // front.
                    val imageBytes = imageEncoder(image)
                    writeObjectHeader(offsets, out, imageObject)
                    writeAscii(
                        out,
                        "<< /Type /XObject /Subtype /Image /Width ${image.width} /Height ${image.height} " +
                            "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode " +
                            "/Length ${imageBytes.size} >>\nstream\n",
                    )
                    out.write(imageBytes)
                    writeAscii(out, "\nendstream\nendobj\n")
                }
                // This reaches 1.0 after the last page, before the catalog and xref are written.
                progress((pageIndex + 1).toDouble() / document.pageCount)
            }

            // Catalog and the page tree.
            writeObjectHeader(offsets, out, 1)
            // Objects may appear in any order in the file, because the xref locates each one by
            // number.
            writeAscii(out, "<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")
            writeObjectHeader(offsets, out, 2)
            writeAscii(
                out,
                "<< /Type /Pages /Count ${pageRefs.size} /Kids [" +
                    pageRefs.joinToString(" ") { toIndirectRef(it) } + "] >>\nendobj\n",
            )
            // Document information dictionary with the title and, if known, the author.
            writeObjectHeader(offsets, out, 3)
            val authorEntry = author?.let { " /Author <FEFF" + toUtf16Hex(it) + ">" } ?: ""
            writeAscii(
                out,
                "<< /Creator (Calibre Reader) " +
                    "/Title <FEFF" + toUtf16Hex(title) + ">" + authorEntry + " >>\nendobj\n",
            )

            // Cross-reference table and trailer; object numbers never written are listed as free.
            val xrefOffset = out.filePointer
            // The subsection covers objects 0 to nextObject - 1. Entry 0 is the required head of
            // the free list. Each entry is exactly 20 bytes.
            writeAscii(out, "xref\n0 $nextObject\n0000000000 65535 f \n")
            for (i in 1 until nextObject) {
                val offset = offsets[i]
                val entry =
                    if (offset != null) String.format(Locale.ROOT, "%010d 00000 n \n", offset) else "0000000000 65535 f \n"
                writeAscii(out, entry)
            }
            writeAscii(
                out,
                "trailer\n<< /Size $nextObject /Root 1 0 R /Info 3 0 R >>\n" +
                    "startxref\n$xrefOffset\n%%EOF\n",
            )
        }
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the device locale.
     */
    private fun formatDecimal(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

    /**
     * The text as UTF-16BE hex for a PDF string behind the 0xFE 0xFF byte-order mark: every UTF-16
     * code unit goes out as four uppercase hex digits.
     */
    private fun toUtf16Hex(value: String): String = value.map { toHexCodeUnit(it) }.joinToString("")

    /**
     * Characters outside the BMP come out as two surrogate code units, which is what UTF-16BE
     * requires.
     */
    private fun toHexCodeUnit(codeUnit: Char): String = String.format(Locale.ROOT, "%04X", codeUnit.code)

    private fun writeAscii(
        out: RandomAccessFile,
        text: String,
    ) {
        // ISO-8859-1 writes each char up to U+00FF as one byte, so the header's marker characters
        // become single bytes.
        out.write(text.toByteArray(Charsets.ISO_8859_1))
    }

    private fun writeObjectHeader(
        offsets: HashMap<Int, Long>,
        out: RandomAccessFile,
        number: Int,
    ) {
        // The offset is taken before the header is written, so it points at the "N 0 obj" line.
        offsets[number] = out.filePointer
        writeAscii(out, "$number 0 obj\n")
    }

    /** A PDF indirect reference like `12 0 R` (object number, generation 0). */
    private fun toIndirectRef(number: Int): String = "$number 0 R"
}
