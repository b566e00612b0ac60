package com.garrelia.desktop

import com.garrelia.core.epub.CssBuilder
import com.garrelia.core.reader.ReaderFontFamily
import com.garrelia.core.reader.ReadingSettings
import java.io.File

/** Builds the reader's font styles for the book pages. */
internal object LinkFormatter {

    /**
     * The base font styles plus `@font-face` rules for the custom font and the script fonts. A
     * `family:` script font only contributes when its family has a web font name.
     */
    fun buildStyles(
        settings: ReadingSettings,
        fontCss: FontDownloader,
        installer: FontFamilyRepository,
        fontIndex: BookIndex,
    ): String {
        // Building each URL also registers the file with `fontIndex`, which is what lets it be
        // served later.
        val toFontUrl = { file: File -> fontIndex.fontUrl(file) }
        val faces = { family: String -> installer.getFamilyFiles(family).joinToString("\n") { file ->
            "@font-face { font-family: '" + CssBuilder.sanitizeCssValue(family) +
                "'; src: url('" + toFontUrl(file) + "'); }" } }

        val override = fontCss.buildCss(settings.fontFamily, toFontUrl)
        val custom = settings.customFont?.let { "\n" + faces(it) } ?: ""
        // Sorting the roles makes the output independent of map order; a role without a known
        // prefix adds nothing.
        return override + custom + settings.scriptFonts.values.sorted().joinToString("") { role ->
            if (role.startsWith("own:")) "\n" + faces(role.removePrefix("own:"))
            else if (role.startsWith("family:")) {
                // A family name that matches no entry, or one without a web font name, contributes
                // an empty string.
                ReaderFontFamily.entries.find { it.name == role.removePrefix("family:") }
                    ?.takeIf { it.hasWebFontName }?.let { family -> "\n" + fontCss.buildCss(family, toFontUrl) } ?: ""
            } else ""
        }
    }
}
