package com.garrelia.core.epub

import com.garrelia.core.reader.ReaderFontFamily
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import java.util.Locale

/** Builds the user stylesheet injected into the WebView: theme colors, typography and pagination. */
object CssBuilder {

    /**
     * A generic keyword matches any text, so a font listed after one would never be tried;
     * generics are removed from the per-script list so later entries stay reachable.
     */
    private val genericFamilies =
        setOf(
            "serif",
            "sans-serif",
            "monospace",
            "cursive",
            "fantasy",
            "system-ui",
            "-apple-system",
            "ui-serif",
            "ui-sans-serif",
            "ui-monospace",
            "ui-rounded",
        )

    /** Strips characters that could break out of a quoted CSS value. */
    fun sanitizeCssValue(value: String): String =
        value
            .filterNot { it in "'\"\\\n\r;{}" }
            .trim()

    /** Ordered CSS font-family list for the per-script map: non-CJK scripts first, then by name. */
    fun buildFontFamilyList(fonts: Map<String, String>): String? {
        // Keys that name no Script are dropped. The sort puts non-CJK scripts before CJK ones,
        // then orders by name, so the output does not depend on the map's iteration order.
        val active =
            fonts.keys
                .mapNotNull { wanted -> ReaderFontFamily.Script.entries.firstOrNull { it.name == wanted } }
                .sortedWith(compareBy({ priorityKey(it) }, { nameKey(it) }))
        val entries = ArrayList<String>()
        active.forEach { script ->
            when (val value = fonts[script.name]) {
                null -> Unit
                else ->
                    when {
                        // A user font name is sanitized and quoted. If nothing is left after
                        // sanitizing, the entry is skipped rather than emitting empty quotes.
                        value.startsWith("own:") -> {
                            val cleaned = sanitizeCssValue(value.removePrefix("own:"))
                            if (cleaned.isNotEmpty()) entries += "'$cleaned'"
                        }
                        value.startsWith("family:") -> {
                            // An unknown family name or the original family adds nothing for that
                            // script.
                            val family = ReaderFontFamily.entries.firstOrNull { it.name == value.removePrefix("family:") }
                            if (family != null && !family.isOriginal) {
                                val named =
                                    family.cssFamily.orEmpty()
                                        .split(",")
                                        .map { it.trim() }
                                        .filterNot { it.lowercase() in genericFamilies }
                                // Families with a web font name are tried under their cssClass name first.
                                val cssClassEntry = "'${family.cssClass}'"
                                // The cssClass name is prepended only when it is not already in
                                // the list, which avoids a duplicate entry.
                                entries += if (family.hasWebFontName && cssClassEntry !in named) listOf(cssClassEntry) + named else named
                            }
                        }
                    }
            }
        }
        // Returns null rather than an empty string, so the caller falls through to the custom-font
        // or family branches.
        return entries.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    /** Assemble the injected CSS: theme variables, text properties, font, boldness and pagination. */
    fun buildStylesheet(
        settings: ReadingSettings,
        dark: Boolean,
        mode: PageMode,
        topPad: Double = 24.0,
        bottomPad: Double = 32.0,
        pageWidth: Double? = null,
        pageHeight: Double? = null,
        forceSingle: Boolean = false,
        twoColumnFlag: Boolean = false,
        columnGap: Double = 0.0,
    ): String {
        // All later values come from the clamped settings, not from the raw input.
        val s = settings.clamped()
        val theme = s.colorsFor(s.theme, dark)

        // A textured theme shows its picture behind the page, so html and body get a transparent
        // background instead of the theme background.
        val bg = if (s.isTextured(dark)) "transparent" else theme.background.toHex()
        val fg = theme.text.toHex()
        val leftMargin = formatNumber(s.margin)
        val rightMargin = formatNumber(s.rightMargin)
        // Margins are fractions of the page width. For example, margin 0.05 and rightMargin 0.07
        // give a pad of 0.06, so --reader-pad is calc(100vw * 0.06 / var(--reader-cols)).
        val horizontalPad = formatNumber((s.margin + s.rightMargin) / 2)
        val baseTheme = !theme.isDark
        val preserveBook = s.theme == ReadingTheme.original && !theme.isDark

        // Without a known page width, the viewport width stands in for it.
        val pagePixelWidth = pageWidth?.let { "${formatNumber(it)}px" } ?: "100vw"

        val css =
            StringBuilder()
        css.append(
            """
            :root { color-scheme: ${if (theme.isDark) "dark" else "light"}; --reader-cols: 1; --reader-pad: calc(${pagePixelWidth} * $horizontalPad / var(--reader-cols));${if (s.justified) " --reader-text-align: justify;" else ""} }
            html {
              margin: 0 !important; padding: 0 !important;
              background: $bg !important;
              font-family: ${ReaderFontFamily.original.cssFamily};
              font-size: ${formatNumber(s.fontSize)}px !important;
              -webkit-text-size-adjust: none !important;
            }
            body {
              margin: 0 !important;
              background: $bg !important;
              color: $fg !important;
              font-size: ${formatNumber(s.fontSize)}px !important;
              line-height: ${formatNumber(s.lineHeight)} !important;
              text-align: ${if (s.justified) "justify" else "start"};
              overflow-wrap: break-word;
              ${if (s.justified) "-webkit-hyphens: auto; hyphens: auto;" else ""}
              ${if (s.letterSpacing > 0) "letter-spacing: ${formatNumber(s.letterSpacing)}em !important;" else ""}
              ${if (s.wordSpacing > 0) "word-spacing: ${formatNumber(s.wordSpacing)}em !important;" else ""}
            }
            body * { line-height: inherit !important; }
            ::selection { background: ${theme.accent.toHex()}55; }
            img, svg, video { max-width: 100% !important; height: auto !important; }
            pre { white-space: pre-wrap !important; }
            table { max-width: 100% !important; }
            font[size="1"] { font-size: 0.625rem; } font[size="2"] { font-size: 0.8125rem; } font[size="3"] { font-size: 1rem; }
            font[size="4"] { font-size: 1.125rem; } font[size="5"] { font-size: 1.5rem; } font[size="6"] { font-size: 2rem; }
            font[size="7"] { font-size: 3rem; }

            """.trimIndent(),
        )
        css.append("\n")

        // Paragraph spacing: only override when the user chose one (None = keep the book's own).
        s.paragraphSpacing?.let { em ->
            css.append("p { margin-block-start: 0 !important; margin-block-end: ${formatNumber(em)}em !important; }\n")
        }

        // Per-script fonts (if any) come first, then the custom font, then the selected family.
        val customFontFamily = s.customFont?.let { sanitizeCssValue(it) }
        // Precedence is per-script list, then custom font, then the selected family. The original
        // family adds nothing, so serif ends the list.
        val selector = "body, p, li, dd, dt, blockquote, td, th, div, span, a, h1, h2, h3, h4, h5, h6"
        val cjkList = buildFontFamilyList(s.scriptFonts)
        if (cjkList != null) {
            val tail = s.fontFamily.takeIf { !it.isOriginal }?.cssFamily ?: "serif"
            // For example: scripts 'A', 'B', then the custom font 'X', then the family's cssFamily
            // or serif.
            val family = customFontFamily?.takeIf { it.isNotEmpty() }?.let { "'$it', $tail" } ?: tail
            css.append("$selector { font-family: $cjkList, $family !important; }\n")
        } else if (!customFontFamily.isNullOrEmpty()) {
            val tail = s.fontFamily.takeIf { !it.isOriginal }?.cssFamily ?: "serif"
            css.append("$selector { font-family: '$customFontFamily', $tail !important; }\n")
        } else if (!s.fontFamily.isOriginal) {
            css.append("$selector { font-family: ${s.fontFamily.cssFamily} !important; }\n")
        }

        // Boldness: a resolved face weight is forced on body text; headings keep their own weights.
        val weight = s.effectiveBoldness
        // Weight and stroke rules are emitted only when a face weight was resolved; otherwise
        // boldness adds no CSS.
        s.resolvedFaceWeight?.let { faceWeight ->
            css.append(
                "body, p, li, dd, dt, blockquote, td, th, div, span, a, em, i, cite, q { font-weight: $faceWeight !important; }\n",
            )
            // Let the browser synthesize weights and styles the face doesn't carry.
            css.append("html { font-synthesis: weight style; }\n")
            // Extra weight the selected face can't carry is layered on as stroke.
            if (s.needsSyntheticBold) {
                // Stroke width grows with boldness at 0.025em per unit, so an effectiveBoldness of
                // 2 gives 0.05em.
                val strokeWidth = weight * 0.025
                css.append("body, body * { -webkit-text-stroke-width: ${formatNumber(strokeWidth)}em; -webkit-text-stroke-color: currentColor; }\n")
            }
        }

        // Light themes paint controlled surfaces; the original theme preserves book markup.
        if (baseTheme) {
            // Links take the theme accent color.
            css.append("a { color: ${theme.accent.toHex()}; }\n")
            // On a light original theme, book backgrounds are left as the book sets them.
            if (!preserveBook) {
                css.append(
                    "div, section, article, main, header, footer, aside, nav, p, blockquote, pre, ul, ol, dl, li, " +
                        "dd, dt, table, tbody, tr, td, th, h1, h2, h3, h4, h5, h6, figure { background-color: transparent !important; }\n",
                )
            }
        } else {
            // Dark themes own the text color (inherit) and fully replace background colors.
            css.append("body * { color: inherit !important; background-color: transparent !important; }\n")
            // This comes after the blanket inherit rule and also uses !important, so links keep
            // the accent color.
            css.append("a, a * { color: ${theme.accent.toHex()} !important; }\n")
        }

        when (mode) {
            PageMode.scroll -> {
                // Padding order is top, right, bottom, left. Each side's margin fraction is
                // applied to the page width.
                css.append(
                    "body { padding: 20px calc(${pagePixelWidth} * $rightMargin) 40px calc(${pagePixelWidth} * $leftMargin) !important; }\n",
                )
            }
            PageMode.paged -> {
                css.append(
                    buildPagedLayoutCss(s, topPad, bottomPad, pageWidth, pageHeight, forceSingle, twoColumnFlag, columnGap),
                )
            }
        }
        return css.toString()
    }

    /**
     * There are two layouts. A known positive viewport gets fixed pixel columns; anything else
     * gets viewport units and CSS variables.
     */
    private fun buildPagedLayoutCss(
        s: ReadingSettings,
        topPad: Double,
        bottomPad: Double,
        pageWidth: Double?,
        pageHeight: Double?,
        forceSingle: Boolean,
        twoColumnFlag: Boolean,
        columnGap: Double,
    ): String {
        // Page breaks: headings must never be stranded as a column's last line, and an inline
        // .mbp-pagebreak starts the next column.
        val pagedRules =
            buildString {
                append(
                    "h1, h2, h3, h4, h5, h6 { -webkit-column-break-after: avoid; break-after: avoid; " +
                        "-webkit-column-break-inside: avoid; break-inside: avoid; }\n",
                )
                append(
                    ".mbp-pagebreak { -webkit-column-break-before: always; break-before: column; height: 0 !important; }\n\n",
                )
            }

        // Known viewport: the body is sized exactly to it and columns get fixed pixel geometry.
        if (pageWidth != null && pageHeight != null && pageWidth > 0.0 && pageHeight > 0.0) {
            // twoColumnFlag is passed as the portrait argument.
            val showTwoPages = !forceSingle && shouldUseTwoColumns(s, pageWidth, pageHeight, twoColumnFlag)
            // Two-page spread: the margins are computed per column.
            val cols = if (showTwoPages) 2.0 else 1.0
            // The gutter applies only to two columns, and a negative gap is treated as 0.
            val gutter = if (cols > 1) columnGap.coerceAtLeast(0.0) else 0.0
            // Snap geometry values to whole pixels so fractional column widths cannot spill
            // into an extra, blank column.
            val leftInset = Math.round(pageWidth * s.margin / cols).toDouble()
            val rightInset = Math.round(pageWidth * s.rightMargin / cols).toDouble()
            // For example, width 1000, margins 0.05 and 0.07, two columns and gap 20 give insets
            // of 25 and 35, a pad of 30, a column gap of 80, and paddings of 35 and 45.
            val horizontalPadding = Math.round((leftInset + rightInset) / 2).toDouble()
            // From here on, columnGap is the full space between columns (both insets plus the
            // gutter), not the parameter.
            val columnGap = leftInset + rightInset + gutter
            val leftPadding = leftInset + gutter / 2
            val rightPadding = rightInset + gutter / 2
            // The 0.5px per column keeps the columns plus gaps under the content width. With the
            // numbers above, 2 × 419.5 + 80 = 919 fits within 920. Columns are never narrower than
            // 40px.
            val columnWidth = Math.max(40.0, pageWidth / cols - columnGap - 0.5)
            val pageWidthText = formatNumber(pageWidth)
            val pageHeightText = formatNumber(pageHeight)
            // Images are capped to the column's text height, with a floor of 40px.
            val columnHeight = Math.max(40.0, pageHeight - topPad - bottomPad)

            return """
            :root { --reader-cols: ${cols.toInt()}; --reader-pad: ${formatNumber(horizontalPadding)}px; }
            html { width: ${pageWidthText}px !important; height: ${pageHeightText}px !important; overflow: hidden !important; }
            body {
              display: block !important;
              -webkit-box-sizing: border-box !important; box-sizing: border-box !important;
              width: ${pageWidthText}px !important; min-width: ${pageWidthText}px !important; max-width: ${pageWidthText}px !important;
              height: ${pageHeightText}px !important; min-height: ${pageHeightText}px !important; max-height: ${pageHeightText}px !important;
              padding: ${formatNumber(
                topPad,
            )}px ${formatNumber(rightPadding)}px ${formatNumber(bottomPad)}px ${formatNumber(leftPadding)}px !important;
              -webkit-column-width: ${formatNumber(columnWidth)}px !important; column-width: ${formatNumber(columnWidth)}px !important;
              -webkit-column-count: auto !important; column-count: auto !important;
              -webkit-column-gap: ${formatNumber(columnGap)}px !important; column-gap: ${formatNumber(columnGap)}px !important;
              -webkit-column-fill: auto !important; column-fill: auto !important;
              -webkit-column-rule: none !important; column-rule: none !important;
              overflow: visible !important; position: static !important; float: none !important;
            }
            img, svg, video { max-height: ${formatNumber(columnHeight)}px !important; object-fit: contain; -webkit-column-break-inside: avoid; break-inside: avoid; }

        """.trimIndent() +
                "\n" + pagedRules
        }

        // Unknown viewport: the body fills the window and CSS variables drive the column count
        // and the horizontal gutters.
        var css = StringBuilder()
        // With two pages enabled, only a landscape window of at least 700×480 switches to two
        // columns.
        if (s.twoPages && !forceSingle) {
            // Two-page spread: two columns on a wide landscape window.
            css.append(
                "@media (min-width: 700px) and (min-height: 480px) and (orientation: landscape) { :root { --reader-cols: 2; } }\n",
            )
        }
        // The column gap is twice the pad, so each column is inset by the pad on both sides,
        // matching the body padding.
        css.append(
            """
                html { width: 100vw !important; height: 100vh !important; overflow: hidden !important; }
                body {
                  box-sizing: border-box !important;
                  width: 100vw !important; min-width: 0 !important; max-width: none !important;
                  height: 100vh !important; min-height: 0 !important; max-height: none !important;
                  padding: ${formatNumber(
                topPad,
            )}px var(--reader-pad) ${formatNumber(bottomPad)}px var(--reader-pad) !important;
                  column-count: var(--reader-cols) !important; column-width: auto !important;
                  column-gap: calc(2 * var(--reader-pad)) !important; column-fill: auto !important; column-rule: none !important;
                  overflow: visible !important; position: static !important; float: none !important;
                }
                img, svg, video { max-height: calc(100vh - ${formatNumber(
                    topPad + bottomPad,
                )}px - 1em) !important; object-fit: contain; break-inside: avoid; }

            """.trimIndent(),
        )
        css.append("\n")
        css.append(pagedRules)
        return css.toString()
    }

    /**
     * Two columns require twoPages, plus either the portrait flag with a width of at least 480
     * or fitsTwoPages.
     */
    fun shouldUseTwoColumns(
        settings: ReadingSettings,
        width: Double,
        height: Double,
        portrait: Boolean,
    ): Boolean = settings.twoPages && (portrait && width >= 480.0 || settings.fitsTwoPages(width, height))

    /**
     * Locale.US keeps '.' as the decimal separator. For example, 1.5 gives "1.5", 100.0 gives
     * "100", and -0.00001 rounds to "-0", which is returned as "0".
     */
    fun formatNumber(value: Double): String {
        // At most four decimals, without trailing zeros.
        val formatted = "%.4f".format(Locale.US, value)
        val text = if ('.' in formatted) formatted.trimEnd('0').trimEnd('.') else formatted
        return if (text == "-0") "0" else text
    }

    /**
     * CJK scripts sort after all others.
     */
    private fun priorityKey(script: ReaderFontFamily.Script): Int = if (script.isCjk) 1 else 0

    private fun nameKey(script: ReaderFontFamily.Script): String = script.name
}
