/*
 * Reads navigation data from a PDFBox document for the reader: clickable link regions on one page,
 * and the outline as entries carrying page indices. For each link annotation, its rectangle, the
 * crop box and the page rotation go to LinkResolver, along with a zero-based target page resolved
 * from the go-to destination and any URI. The outline methods walk the outline tree through
 * PdfOutlineExtractor, supplying callbacks for children, title and page index. Each public method
 * catches any Throwable and returns an empty list, so PDFBox failures never reach callers.
 */
package com.garrelia.desktop

import com.garrelia.core.epub.PagedBook
import com.garrelia.core.markup.PageRect
import com.garrelia.core.reader.LinkResolver
import com.garrelia.core.reader.PdfOutlineEntry
import com.garrelia.core.reader.PdfOutlineExtractor
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode

internal object PdfNavigationExtractor {

    /** Extracts link rectangles from a PDF page (PDFBox uses bottom-left origin). */
    fun extractPageLinks(
        doc: PDDocument,
        pageIndex: Int,
    ): List<LinkResolver.Link> {
        // Any failure, including an out-of-range pageIndex from getPage, discards the whole page's
        // links rather than returning a partial list.
        return try {
            val page = doc.getPage(pageIndex)
            page.annotations.mapNotNull { annotation ->
                val link = annotation as? PDAnnotationLink ?: return@mapNotNull null
                val rect = link.rectangle ?: return@mapNotNull null
                // The action and destination reads are guarded separately, so a malformed entry
                // only drops that target and the link itself is kept.
                val action = runCatching { link.action }.getOrNull()
                // A GoTo action's destination takes priority. The annotation's own destination is
                // the fallback when the action is missing or is not a GoTo.
                val destination =
                    (action as? PDActionGoTo)?.destination
                        ?: runCatching { link.destination }.getOrNull()
                // A URI action has no page target, so its uri becomes the href. targetPage then
                // stays null unless the annotation also has a resolvable destination.
                val uriAction = action as? PDActionURI
                LinkResolver.createLink(
                    rect = toMarkupRect(page, rect),
                    targetPage = resolveDestinationPage(doc, destination),
                    href = uriAction?.uri,
                    pageCount = doc.numberOfPages,
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun toMarkupRect(
        page: PDPage,
        rect: PDRectangle,
    ): PageRect {
        val cropBox = page.cropBox
        val displayBox =
            PageRect(
                minX = rect.lowerLeftX.toDouble(),
                minY = rect.lowerLeftY.toDouble(),
                maxX = rect.upperRightX.toDouble(),
                maxY = rect.upperRightY.toDouble(),
            )
        // The crop box is passed with the link rectangle so both share the same unrotated
        // user-space coordinates before page.rotation is applied.
        val displayCrop =
            PageRect(
                minX = cropBox.lowerLeftX.toDouble(),
                minY = cropBox.lowerLeftY.toDouble(),
                maxX = cropBox.upperRightX.toDouble(),
                maxY = cropBox.upperRightY.toDouble(),
            )
        return LinkResolver.rotateRect(displayBox, displayCrop, page.rotation)
    }

    private fun resolveDestinationPage(
        doc: PDDocument,
        destination: PDDestination?,
    ): Int? {
        // Named destinations are first looked up in the catalog. A failed or missing lookup leaves
        // null, which the cast below turns into a null result.
        val resolved =
            when (destination) {
                is PDNamedDestination ->
                    runCatching { doc.documentCatalog.findNamedDestinationPage(destination) }.getOrNull()
                else -> destination
            }
        val pageDestination = resolved as? PDPageDestination ?: return null
        val page = pageDestination.page
        // The page object's position in the page tree is preferred. For example, a destination
        // pointing at the third page object gives 2.
        if (page != null) {
            val index = doc.pages.indexOf(page)
            // indexOf returns -1 for a page that is not in this document's page tree, so the
            // stored page number is used instead.
            if (index >= 0) return index
        }
        // A negative page number counts as unresolved and yields null.
        return runCatching { pageDestination.retrievePageNumber() }
            .getOrNull()
            ?.takeIf { it >= 0 }
    }

    /** Outline entries read from the document outline; empty when it is missing or unreadable. */
    fun extractOutline(doc: PDDocument): List<PdfOutlineEntry> {
        return try {
            val outline = doc.documentCatalog.documentOutline ?: return emptyList()
            PdfOutlineExtractor.extractOutline(
                root = outline,
                children = ::children,
                title = { node -> (node as? PDOutlineItem)?.title },
                pageIndex = { node -> outlineNodePageIndex(doc, node) },
            )
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** Table-of-contents entries built from the document outline and its page count. */
    fun extractOutlineEntries(doc: PDDocument): List<PagedBook.TocEntry> {
        return try {
            val outline = doc.documentCatalog.documentOutline ?: return emptyList()
            PdfOutlineExtractor.extractOutlineToLevel(
                root = outline,
                maxDepth = doc.numberOfPages,
                children = ::children,
                title = { node -> (node as? PDOutlineItem)?.title },
                pageIndex = { node -> outlineNodePageIndex(doc, node) },
            )
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Only outline items carry destinations, so the root node yields null. A destination page that
     * is not in the document's page tree also yields null, as does any exception.
     */
    private fun outlineNodePageIndex(
        doc: PDDocument,
        node: PDOutlineNode,
    ): Int? {
        val item = node as? PDOutlineItem ?: return null
        return runCatching {
            item.findDestinationPage(doc)
                ?.let { page -> doc.pages.indexOf(page).takeIf { it >= 0 } }
        }.getOrNull()
    }

    private fun children(node: PDOutlineNode): Iterable<PDOutlineNode> = node.children()

}
