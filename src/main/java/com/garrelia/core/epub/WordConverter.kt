/*
 * Converts a Word package into a book of HTML pages. The main document part must exist; style and
 * numbering definitions are then loaded from parts found through its relationships, or from fixed
 * fallback paths. The style sheet and numbering handlers are shared by the body converter and by
 * every note converter, so they are parsed first. The body is converted once, and the note
 * counters it collects decide which footnote and endnote parts are converted afterwards.
 */
package com.garrelia.core.epub

import com.garrelia.core.localization.Localizer

object WordConverter {

    /** Converts a .docx [ZipPackage] into a [Book]. */
    fun convert(zip: ZipPackage, defaultTitle: String): Book {
        val documentPath = zip.findOfficeDocument("word/document.xml")
        if (!zip.hasPart(documentPath)) throw BookOpener.ReaderException("The file is not a Word document.")

        val documentRelationships = zip.readRelationships(documentPath)
        val styleSheet = StyleSheetReader().also { zip.parseInto(findPartPath(documentRelationships, "styles", "word/styles.xml"), it) }
        val numbering = NumberingXmlHandler().also { zip.parseInto(findPartPath(documentRelationships, "numbering", "word/numbering.xml"), it) }

        val documentConverter = DocxHtmlConverter(styleSheet, numbering, documentRelationships, SizeBudget(), null)
        zip.parseInto(documentPath, documentConverter)
        documentConverter.flush()

        // Footnotes and endnotes are rendered in the order they were referenced from the main document.
        val notes = StringBuilder()
        for ((zipName, typeName, fallbackPath) in listOf(Triple("fn", "footnotes", "word/footnotes.xml"),
                Triple("en", "endnotes", "word/endnotes.xml"))) {
            // A note kind that the body never referenced has no counter map, so its part is not
            // read at all.
            val numberMap = documentConverter.noteCounters[zipName] ?: continue
            val notePath = findPartPath(documentRelationships, typeName, fallbackPath)
            val noteRelationships = zip.readRelationships(notePath)
            // Unlike the body converter, this one gets the note kind and the body's counter map.
            val noteConverter = DocxHtmlConverter(styleSheet, numbering, noteRelationships, SizeBudget(), zipName to numberMap)
            zip.parseInto(notePath, noteConverter)
            // A referenced id with no converted HTML is skipped.
            for (noteId in numberMap.keys) noteConverter.noteHtml[noteId]?.let(notes::append)
        }

        var pages = HtmlUtils.buildParts(documentConverter.segments.toMutableList(), "part%04d.html")
        if (notes.isNotEmpty())
            pages = pages + HelpDocument("notes.html", Localizer.localize("Notes"), notes.toString())
        // Runs after the notes page is added, so it sees every page.
        pages = HtmlUtils.relinkAnchors(pages)

        // A null or blank extracted title both fall back to defaultTitle.
        val title = TitleExtractor.extractTitle(zip)?.ifBlank { null } ?: defaultTitle
        val extraStyle = HtmlUtils.TABLE_STYLE + " .note p { margin: 0 0 0.4em 0; }"
        return SinglePageHelp(title, pages, extraStyle) { zip.openPart(it) }
    }

    /**
     * Takes the first internal relationship whose type ends in "/" plus the suffix, so "styles"
     * matches a type ending "/styles". If none match, the fallback path is returned.
     */
    private fun findPartPath(relationships: Map<String, ZipPackage.Relationship>, typeSuffix: String,
                             fallback: String): String =
        relationships.values.firstOrNull { it.type.endsWith("/$typeSuffix") && !it.external }?.target ?: fallback
}
