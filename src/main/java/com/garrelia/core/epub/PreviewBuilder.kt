/*
 * Builds a single-page Book from a Pages archive by collecting body paragraphs from index.xml, or
 * its gzipped form, through PreviewTextHandler, then picking a preview image. The handler fills
 * the shared paragraphs list, which later decides whether thumbnails may be used and supplies the
 * page content. Image bytes are read from the archive only when the resource loader is asked for
 * them.
 */
package com.garrelia.core.epub

import com.garrelia.core.epub.BookOpener.ReaderException
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

/** Builds a Book from a Pages document's preview image and body text. */
internal object PreviewBuilder {
    private val PREVIEW_PATHS = listOf(
        "QuickLook/Preview.jpg", "preview.jpg",
        "QuickLook/Preview.png", "preview.png"
    )
    private val THUMBNAIL_PATHS = listOf(
        "QuickLook/Thumbnail.jpg", "preview-web.jpg",
        "preview-micro.jpg", "QuickLook/Thumbnail.png"
    )

    fun buildDocument(zipPackage: ZipPackage, archiveName: String): Book {
        val paragraphs = mutableListOf<String>()
        val textExtractor = PreviewTextHandler(paragraphs)
        // A plain index.xml takes priority, and the gzipped copy is read only when it is absent.
        if (zipPackage.hasPart("index.xml")) {
            zipPackage.parseInto("index.xml", textExtractor)
        } else {
            val gzipped = zipPackage.readPart("index.xml.gz")
            if (gzipped != null) {
                // Parse or decompression errors are swallowed, so any paragraphs gathered before
                // the failure are still used.
                runCatching {
                    ZipPackage.parse(
                        ZipPackage.LimitedInputStream(GZIPInputStream(ByteArrayInputStream(gzipped)), 41943040L),
                        textExtractor
                    )
                }
            }
        }
        // Thumbnails are only used when there is no body text.
        val preview =
            PREVIEW_PATHS.firstOrNull { zipPackage.hasPart(it) }
                ?: THUMBNAIL_PATHS.firstOrNull { zipPackage.hasPart(it) }.takeIf { paragraphs.isEmpty() }
        // This throws only when there is neither an image nor a single non-blank paragraph.
        if (preview == null && paragraphs.isEmpty()) {
            throw ReaderException("The Pages document holds no preview the app can show.")
        }
        // The image paragraph comes first, so one preview plus three paragraphs gives four items.
        val content = buildList {
            preview?.let {
                add("<p><img src=\"" + HtmlUtils.escapeAttribute(it) + "\" alt=\"\"/></p>")
            }
            addAll(paragraphs)
        }
        return SinglePageHelp(
            title = archiveName,
            documents = XmlUtils.toItems(content, "part%04d.html"),
            resourceLoader = { zipPackage.openPart(it) })
    }

}
