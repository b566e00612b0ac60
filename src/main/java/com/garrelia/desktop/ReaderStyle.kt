package com.garrelia.desktop

import androidx.compose.ui.text.font.FontFamily
import com.garrelia.core.markup.ImageCache
import com.garrelia.core.model.NoteStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.garrelia.core.reader.ReaderFontFamily
import com.garrelia.core.reader.ReaderFontSizes
import com.garrelia.core.reader.ReadingSettings

/**
 * Settings for how the reader renders text.
 */
class ReaderStyle(
    /** Maps a style to a font family; null means the default family. */
    val fontFamilyResolver: (NoteStyle) -> FontFamily? = { null },
    val hyphenate: Boolean = true,
    val languageTag: String? = null,
    val markupOptions: ImageCache? = null,
    val embedFonts: Boolean = true
)

/**
 * The page style for the given settings, recomputed when the settings, the
 * theme, the book's languages or the available fonts change.
 */
@Composable
fun rememberPageStyle(
    settings: ReadingSettings,
    dark: Boolean,
    bookLanguages: List<String> = emptyList()
): NoteTheme {
    val appState = LocalAppState.current
    // Both stores' revisions go into the remember key, so the style is rebuilt when either one's
    // fonts change.
    val tick = appState.bookmarkStore.revision +
        appState.readerFonts.progress
    return remember(settings, dark, tick, bookLanguages) {
        createPageStyle(appState, settings, dark)
    }
}

fun createPageStyle(appTheme: AppState, settings: ReadingSettings, dark: Boolean): NoteTheme {
    // Everything below reads the clamped copy, never the raw settings.
    val p = settings.clamped()
    val colors = p.colors(dark)
    val text = colors.text.toComposeColor()
    val background = colors.background.toComposeColor()
    val secondary = colors.secondaryText.toComposeColor()

    val darkStyle = colors.isDark
    val family = resolveFontFamily(appTheme, p)
    // Line height is scaled from the font size, e.g. 18 sp at 1.5 gives 27 sp. With a matched face
    // weight only style is synthesized, so that face is not given a synthetic bold.
    return NoteTheme(
        background = background,
        text = text,
        secondary = secondary,
        transparent = darkStyle,
        body = TextStyle(
            color = text,
            fontSize = p.fontSize.sp,
            fontWeight = p.toFontWeight(),
            fontSynthesis = if (p.resolvedFaceWeight != null) FontSynthesis.Style
            else FontSynthesis.All,
            fontFamily = family,
            letterSpacing = p.letterSpacing.em,
            lineHeight = (p.fontSize * p.lineHeight).sp
        ),
        wordSpacing = p.wordSpacing,
        paragraphSpacing = p.paragraphSpacing,
        justified = p.justified,
        scriptFonts = buildFontFamilies(appTheme, p),
        accent = colors.accent.toComposeColor()
    )
}

/**
 * Resolves each configured script override to the [FontFamily] to render it
 * with: an imported font ("own:") is looked up among the user's fonts, while a
 * named family ("family:") resolves through its presets unless it is the
 * original look.
 */
fun buildFontFamilies(appState: AppState, settings: ReadingSettings): Map<ReaderFontFamily.Script, FontFamily> =
    buildMap {
    for ((key, face) in settings.scriptFonts) {
        // Keys are matched by enum name, and unknown script keys are skipped.
        val script = ReaderFontFamily.Script.entries.find { it.name == key } ?: continue
        val family: FontFamily? = when {
            face.startsWith("own:") -> {
                val name = face.removePrefix("own:")
                // The font must be known to the store and load to a family. Otherwise the script
                // gets no entry.
                if (appState.bookmarkStore.hasFamily(name)) appState.bookmarkStore.getFontFamily(name) else null
            }
            face.startsWith("family:") -> {
                val preset = ReaderFontFamily.entries.find { it.name == face.removePrefix("family:") }
                // An original-look preset adds no entry, so that script keeps the body font.
                if (preset == null || preset.isOriginal) null
                else appState.readerFonts.getFontFamily(preset)
            }
            else -> null
        }
        if (family != null) put(script, family)
    }
}

/**
 * The script a character belongs to, or null for typographic noise (spaces,
 * punctuation) that inherits its run. Kana always counts as Japanese.
 */
fun scriptOf(codePoint: Int): ReaderFontFamily.Script? = when {
    // The first matching range wins, so kana is tested before Han.
    codePoint in 0x3040..0x30FF || codePoint in 0x31F0..0x31FF || codePoint in 0xFF66..0xFF9F ->
        ReaderFontFamily.Script.japanese
    codePoint in 0x3400..0x4DBF
        || (0x4E00..0x9FFF).contains(codePoint)
        || codePoint in 0xF900..0xFAFF
        || codePoint in 0x20000..0x2FA1F
        || codePoint in 0x3100..0x312F -> ReaderFontFamily.Script.chinese
    codePoint in 0x1100..0x11FF || codePoint in 0x3130..0x318F
        || codePoint in 0xAC00..0xD7AF -> ReaderFontFamily.Script.korean
    codePoint in 0x0600..0x06FF || codePoint in 0x0750..0x077F
        || codePoint in 0xFB50..0xFDFF || codePoint in 0xFE70..0xFEFF -> ReaderFontFamily.Script.arabic
    codePoint in 0x0590..0x05FF || codePoint in 0xFB1D..0xFB4F -> ReaderFontFamily.Script.hebrew
    codePoint in 0x0E00..0x0E7F -> ReaderFontFamily.Script.thai
    codePoint in 0x0900..0x0DFF -> ReaderFontFamily.Script.southAsian
    // Inuktitut: the Unified Canadian Aboriginal Syllabics.
    codePoint in 0x1400..0x167F || codePoint in 0x18B0..0x18FF -> ReaderFontFamily.Script.inuktitut
    // Any other letter counts as Latin. Digits, spaces and punctuation fall through to null.
    Character.isLetter(codePoint) -> ReaderFontFamily.Script.latin
    else -> null
}

/** The scripts of a book, from its declared languages and its text; see
 *  [ReaderFontFamily.Script.Companion.scriptsOf]. */
fun detectScripts(languages: List<String>, text: String?): List<ReaderFontFamily.Script> =
    ReaderFontFamily.Script.scriptsOf(languages, text)

/**
 * Renders runs of each script-overridden character in its own family. Only
 * runs that actually name a font are touched, so with no overrides the string
 * passes through unchanged.
 */
fun applyScriptFonts(string: AnnotatedString, map: Map<ReaderFontFamily.Script, FontFamily>): AnnotatedString {
    if (map.isEmpty()) return string
    val builder = AnnotatedString.Builder(string)
    var run: ReaderFontFamily.Script? = null
    var start = -1
    var end = -1
    var i = 0
    // This walks by code point, so a supplementary character such as CJK Extension B advances two
    // chars and stays inside one span.
    while (i < string.text.length) {
        val codePoint = string.text.codePointAt(i)
        val next = i + Character.charCount(codePoint)
        // Han without its own entry uses the Japanese font when there is one.
        val script = scriptOf(codePoint)?.let { s ->
            if (s == ReaderFontFamily.Script.chinese && ReaderFontFamily.Script.chinese !in map &&
                ReaderFontFamily.Script.japanese in map
            ) ReaderFontFamily.Script.japanese
            else s
        }
        // Neutral characters neither start nor end a run. One between two same-script characters
        // ends up inside the span, e.g. "日本 語" gets one span over 0..4, while trailing neutrals
        // stay outside it.
        if (script != null) {
            if (script != run) {
                // On the first scripted character the run is null and nothing is flushed.
                flushScriptRun(run, map, builder, start, end)
                run = script
                start = i
            }
            end = next
        }
        i = next
    }
    // This flushes the last run, which no script change closes.
    flushScriptRun(run, map, builder, start, end)
    return builder.toAnnotatedString()
}

private fun flushScriptRun(
    script: ReaderFontFamily.Script?,
    map: Map<ReaderFontFamily.Script, FontFamily>,
    builder: AnnotatedString.Builder,
    start: Int,
    end: Int
) {
    if (script == null) return
    // Scripts with no family in the map get no span.
    val family = map[script] ?: return
    builder.addStyle(SpanStyle(fontFamily = family), start, end)
}

/**
 * Picks the font family for the body text. A user-imported font wins; otherwise
 * the named family is used, falling back to Serif or SansSerif.
 */
fun resolveFontFamily(appTheme: AppState, settings: ReadingSettings): FontFamily {
    val fileName = settings.customFont
    if (fileName != null && appTheme.bookmarkStore.hasFamily(fileName)) {
        val custom = appTheme.bookmarkStore.getFontFamily(fileName)
        if (custom != null) return custom
    }
    return appTheme.readerFonts.getFontFamily(settings.fontFamily)
        ?: if (settings.fontFamily.usesFallback) FontFamily.Serif else FontFamily.SansSerif
}

/**
 * Without a resolved weight this is 400. The value is kept in 1..1000, the range FontWeight
 * accepts.
 */
fun ReadingSettings.toFontWeight(): FontWeight =
    FontWeight((resolvedFaceWeight ?: 400).coerceIn(1, 1000))

/**
 * The font weights available for the settings' typeface, whether imported,
 * a system family or a preset.
 */
fun getFontCoverage(appState: AppState, settings: ReadingSettings): List<Int> =
    ReaderFontSizes.resolveFontSizes(settings, object : ReaderFontSizes.FontSizeSource {
        override fun loadByName(path: String) = appState.bookmarkStore.getFamilyWeights(path)
        override fun loadByAlias(familyName: String) =
            SystemFonts.getWeights(familyName).takeIf { it.isNotEmpty() }
        override fun loadByPreset(fontFamily: ReaderFontFamily) = appState.readerFonts.getWeights(fontFamily)
    })

fun resolveFamily(appState: AppState, fontFamily: ReaderFontFamily): FontFamily? =
    if (fontFamily.isOriginal) FontFamily.Serif else appState.readerFonts.getFontFamily(fontFamily)

/**
 * Adds inter-word extra tracking on top of [letterSpacing] by styling every
 * space and no-break space character.
 */
fun AnnotatedString.applyWordSpacing(wordSpacing: Double, letterSpacing: Double): AnnotatedString {
    // The string comes back as is when spacing is zero or negative or it has no ordinary space.
    if (wordSpacing <= 0 || ' ' !in text) return this
    // The span replaces the base tracking on each space with the sum, e.g. 0.02 + 0.1 = 0.12 em.
    val gap = SpanStyle(letterSpacing = (letterSpacing + wordSpacing).em)
    val builder = AnnotatedString.Builder(this)
    for (i in text.indices) if (text[i] == ' ' || text[i] == '\u00A0') builder.addStyle(gap, i, i + 1)
    return builder.toAnnotatedString()
}
