package com.garrelia.core.epub

/**
 * Best-effort extraction of an Office document's title from the `title` element of its
 * `docProps/core.xml`.
 */
object TitleExtractor {

    /**
     * The whitespace-collapsed title from [pkg]'s `docProps/core.xml`, or `null` if it is empty.
     */
    fun extractTitle(pkg: ZipPackage): String? {
        val handler = TitleHandler()
        // Reads at most 1 MiB of the part.
        pkg.parseInto("docProps/core.xml", handler, maxBytes = 1L * 1024 * 1024)
        val result = XmlUtils.collapseWhitespace(handler.titleText.toString())
        // Returns null for a missing or blank title, so callers can fall back to another title.
        return result.ifEmpty { null }
    }

    private class TitleHandler : XmlElementHandler() {
        val titleText = StringBuilder()

        override fun onText(text: String) {
            // Only the innermost element is checked, so text inside a child of title is skipped.
            // Several title elements run together.
            if (elementStack.lastOrNull() == "title") {
                titleText.append(text)
            }
        }
    }
}
