/*
 * Packs a reader theme into one zip, holding a JSON manifest, day and night pictures and font
 * files, and reads such a zip back with limits on size, entry count and paths. exportTheme builds
 * the manifest from the settings, pictures and font, and writes it first through manifestToJson.
 * It then writes the pictures and fonts under the entry names the manifest records. importTheme
 * reverses this: it loads the permitted entries into memory, decodes the manifest through
 * parseManifest and parseSettings, and then keeps only the pictures and fonts that the manifest
 * names. The remaining helpers for file names, language codes and sample-page descriptions share
 * only read-only maps and the configured decoder.
 */
package com.garrelia.core.reader

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Reads and writes `.crtheme` packages: reading settings, theme pictures and fonts together in one zip.
 */
object ThemeArchive {

    /** Tolerant decoder: unknown keys are skipped and unfit values fall back to their defaults. */
    private val json = Json {
        // Lets manifests that carry extra settings keys still decode instead of failing.
        ignoreUnknownKeys = true
        // A null for a non-nullable field or an unknown enum value takes that field's default
        // instead of throwing.
        coerceInputValues = true
        // Accepts loosely formed input, such as unquoted strings.
        isLenient = true
        // Fields left at their defaults are still written when settings are encoded in
        // manifestToJson, so the manifest records every setting.
        encodeDefaults = true
    }

    /**
     * importTheme looks for this exact entry name and fails without it; a manifest stored under
     * any other path is ignored.
     */
    const val manifestName = "theme.json"
    /**
     * These prefixes choose the per-entry cap and the running total each entry counts toward in
     * importTheme.
     */
    const val picturePrefix = "pictures/"
    const val fontsPrefix = "fonts/"
    /**
     * A manifest with a higher version still imports, but ParsedTheme.newerFormat is set.
     */
    const val compatibleFormatVersion = 1

    /**
     * Per-entry caps in bytes: 4 MiB for the manifest, 15 MiB per picture, 50 MiB per font. A
     * larger entry is dropped and does not cause an error.
     */
    private const val manifestMax = 4 * 1024 * 1024
    private const val pictureMax = 15 * 1024 * 1024
    private const val fontMax = 50 * 1024 * 1024
    /**
     * Cap on the combined size of font entries, 300 MiB.
     */
    private const val totalFontMax = 300 * 1024 * 1024
    /**
     * After this many entries have been seen, reading stops and the rest of the archive is
     * ignored.
     */
    private const val maxEntries = 2000

    /** Room for one day and one night picture of every theme, each at the per-picture cap. */
    private val totalPictureMax = pictureMax.toLong() * ReadingTheme.entries.size * 2

    /** Ends the picture key of a theme's night-mode picture. */
    const val nightThemeSuffix = "-dark"

    /** The name a theme's night (dark-mode) picture gets inside the package. */
    fun toDarkName(theme: ReadingTheme): String = theme.name + nightThemeSuffix

    /** A file name for a package: characters unsafe in file names become `-`, at most 80 of the rest are kept. */
    fun fileNameFor(name: String): String {
        // Each forbidden character becomes exactly one '-'. Trimming happens after replacement, so
        // a name made only of spaces ends up empty. Example: 'Night: Sepia' becomes 'Night-
        // Sepia'.
        val cleaned = name.map { if (it in "/\\:?*\"<>|\n\r\t") '-' else it }.joinToString("").trim()
        // The 80-character cap applies before the extension, so a 100-character name yields 80
        // characters plus '.crtheme'.
        return (if (cleaned.isEmpty()) "Theme" else cleaned.take(80)) + ".crtheme"
    }

    /** The font a package brings or names. */
    data class FontInfo(
        val family: String,
        val files: List<String> = emptyList(),
        val source: String? = null,
        val readingFont: String? = null,
    )

    /** The contents of a package's `theme.json`. */
    data class Manifest(
        val name: String,
        val settings: ReadingSettings,
        val createdAt: Long = System.currentTimeMillis(),
        val createdBy: String? = null,
        val pictures: Map<String, String> = emptyMap(), // theme name -> entries in the archive
        val font: FontInfo? = null,
        // Language tag, if any.
        val language: String? = null,
        val version: Int = 1,
    )

    /**
     * Result of importTheme: the decoded manifest, the picture bytes split into day and night, and
     * the font bytes keyed by file name without folder.
     */
    class ParsedTheme(
        val theme: Manifest,
        val lightPictures: Map<ReadingTheme, ByteArray>,
        val darkPictures: Map<ReadingTheme, ByteArray>,
        val fonts: Map<String, ByteArray>,
        /** The manifest's version is newer than the format version this reader knows. */
        val newerFormat: Boolean,
    ) {
        /**
         * True when at least one listed font entry passed the path, extension and size checks.
         */
        val hasFonts: Boolean get() = fonts.isNotEmpty()
    }

    /**
     * One error type covers every import failure: an unreadable zip, a missing manifest, or a
     * manifest without the expected format marker. The message is fixed and no cause is attached.
     */
    class ThemeFormatException :
        Exception("This is not a file of Calibre Reader themes and settings, or it is damaged.")

    /** Encode only while creating a package: normalize, then omit the absent fields. */
    fun manifestToJson(m: Manifest): String {
        /**
         * Optional fields that are absent are left out instead of being written as null. The keys
         * are re-sorted below.
         */
        val o = kotlinx.serialization.json.buildJsonObject {
            // parseManifest rejects any file whose format marker differs from this value.
            put("format", kotlinx.serialization.json.JsonPrimitive("calibre-reader-theme"))
            put("version", kotlinx.serialization.json.JsonPrimitive(m.version))
            put("name", kotlinx.serialization.json.JsonPrimitive(m.name))
            // Written as an ISO-8601 UTC instant cut to whole seconds. parseManifest reads it back
            // with Instant.parse, so a time 123 ms past the second loses those 123 ms in a round
            // trip.
            put(
                "createdAt",
                kotlinx.serialization.json.JsonPrimitive(
                    java.time.Instant.ofEpochMilli(m.createdAt)
                        .truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
                        .toString(),
                ),
            )
            m.createdBy?.let { put("createdBy", kotlinx.serialization.json.JsonPrimitive(it)) }
            // Settings are encoded with the configured json, defaults included, and then nulls are
            // removed at every depth, so unset optional settings do not appear.
            put("settings", stripNullValues(json.encodeToJsonElement(ReadingSettings.serializer(), m.settings)))
            m.language?.let { put("language", kotlinx.serialization.json.JsonPrimitive(it)) }
            // When a font is present, files is always written, even as an empty array.
            m.font?.let {
                put(
                    "font",
                    kotlinx.serialization.json.buildJsonObject {
                        put("family", kotlinx.serialization.json.JsonPrimitive(it.family))
                        put(
                            "files",
                            kotlinx.serialization.json.JsonArray(
                                it.files.map { f -> kotlinx.serialization.json.JsonPrimitive(f) },
                            ),
                        )
                        it.source?.let { source ->
                            put("source", kotlinx.serialization.json.JsonPrimitive(source))
                        }
                        it.readingFont?.let { readingFont ->
                            put("readingFont", kotlinx.serialization.json.JsonPrimitive(readingFont))
                        }
                    },
                )
            }
            // pictures is always written, as an empty object when there are none. Its keys are
            // theme names, optionally with the night suffix.
            put(
                "pictures",
                kotlinx.serialization.json.buildJsonObject {
                    for ((theme, entry) in m.pictures) {
                        put(theme, kotlinx.serialization.json.JsonPrimitive(entry))
                    }
                },
            )
        }
        // Sort the top-level keys; nested objects keep their order.
        val sorted = kotlinx.serialization.json.JsonObject(
            o.entries.sortedBy { it.key }.associate { (k, v) -> k to v },
        )
        /**
         * Top-level keys come out alphabetical, so encoding the same manifest twice gives the same
         * text.
         */
        return Json { prettyPrint = true }.encodeToString(
            kotlinx.serialization.json.JsonElement.serializer(),
            sorted,
        )
    }

    /**
     * Recurses through objects and arrays. Only object members whose value is null are dropped;
     * null elements inside arrays are kept.
     */
    private fun stripNullValues(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(
            element
                .filterValues { it !is JsonNull }
                .mapValues { (_, value) -> stripNullValues(value) },
        )
        is JsonArray -> JsonArray(element.map(::stripNullValues))
        else -> element
    }

    /** Writes a theme package as a zip file at [target]. */
    fun exportTheme(
        name: String,
        settings: ReadingSettings,
        target: File,
        lightPictures: Map<ReadingTheme, ByteArray>,
        font: Pair<String, List<File>>?,
        createdBy: String?,
        language: String?,
        darkPictures: Map<ReadingTheme, ByteArray>,
    ) {
        // Light pictures come first, then dark, each sorted by theme name so the entry order is
        // stable. Every picture gets a .jpg name, whatever its bytes hold.
        val imageEntries = buildList {
            for ((t, b) in lightPictures.entries.sortedBy { it.key.name }) add("$picturePrefix${t.name}.jpg" to b)
            // A theme named X gives the entry pictures/X-dark.jpg.
            for ((t, b) in darkPictures.entries.sortedBy { it.key.name }) add("$picturePrefix${toDarkName(t)}.jpg" to b)
        }
        // Prefer the original file name, but never let two entries share one (ignoring case).
        val fontEntries = font?.second.orEmpty().fold(mutableListOf<String>() to mutableSetOf<String>()) { (list, seen), f ->
            var name = f.name
            // The counter starts at 2, so a second 'Serif.ttf' becomes 'Serif 2.ttf' and a third
            // becomes 'Serif 3.ttf'.
            var i = 2
            // The comparison ignores case, so 'serif.TTF' also clashes with 'Serif.ttf'.
            while (name.lowercase() in seen) {
                name = "${f.nameWithoutExtension} $i.${f.extension}"
                i++
            }
            // The final name, lowercased, is what gets recorded, so a renamed entry also blocks
            // later files.
            seen.add(name.lowercase())
            list.add("$fontsPrefix$name")
            list to seen
        }.first
        // Precedence: the font argument wins over settings.customFont, which wins over the
        // built-in family.
        val fontInfo = when {
            // The font files travel inside the package.
            font != null -> FontInfo(
                family = font.first,
                files = fontEntries,
                source = "own",
            )

            // A custom font the package does not carry: its name only.
            settings.customFont != null -> FontInfo(
                family = settings.customFont,
                source = "own",
            )

            // A reading font from [ReaderFontFamily], shipped by name only.
            else -> FontInfo(
                family = settings.fontFamily.displayName,
                source = "reading",
                readingFont = settings.fontFamily.name,
            )
        }
        // Settings are clamped before they are stored. Picture keys are the entry paths without
        // prefix and extension, which importTheme later splits on the night suffix.
        val manifest = Manifest(
            name = name,
            settings = settings.clamped(),
            createdBy = createdBy,
            pictures = imageEntries.associate { (path, _) ->
                path.removePrefix(picturePrefix).removeSuffix(".jpg") to path
            },
            font = fontInfo,
            language = language,
        )
        // Creates any missing parent folders. The parent is null when target has no folder part.
        target.parentFile?.mkdirs()
        // use closes the zip and the file stream beneath it even when a write throws.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(target))).use { zip ->
            zip.putNextEntry(ZipEntry(manifestName))
            // UTF-8 matches the decoding in importTheme.
            zip.write(manifestToJson(manifest).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            for ((path, bytes) in imageEntries) {
                zip.putNextEntry(ZipEntry(path))
                zip.write(bytes)
                zip.closeEntry()
            }
            // Write the font under the same collision-free names the manifest records,
            // otherwise two files that share a short name overwrite one another inside the archive.
            font?.second?.zip(fontEntries)?.forEach { (fontFile, entryName) ->
                zip.putNextEntry(ZipEntry(entryName))
                // Each font is streamed from disk instead of being loaded whole. A file that
                // cannot be opened makes the call throw.
                fontFile.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    /** Read a package. Throws a [ThemeFormatException] with an invalid or incompatible archive. */
    fun importTheme(bytes: ByteArray): ParsedTheme {
        // Holds the entries that passed every check, keyed by path. A later entry with the same
        // name replaces an earlier one.
        val entries = LinkedHashMap<String, ByteArray>()
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
                var count = 0
                var fontTotal = 0L
                var pictureTotal = 0L
                while (true) {
                    val e = zin.nextEntry ?: break
                    // The count includes directories and skipped entries, so entry 2001 ends
                    // reading. Entries kept up to that point are still used.
                    if (++count > maxEntries) break
                    // Directories, absolute paths and paths with a '..' segment are skipped
                    // without being read.
                    if (e.isDirectory || !isSafeEntryPath(e.name)) continue
                    // Only the manifest, pictures/ and fonts/ entries are read; the continue skips
                    // every other entry.
                    val cap = when {
                        e.name == manifestName -> manifestMax
                        e.name.startsWith(picturePrefix) -> pictureMax
                        e.name.startsWith(fontsPrefix) -> fontMax
                        else -> continue
                    }
                    // An entry over its cap yields null and is skipped; the next nextEntry call
                    // moves past the rest of it.
                    val data = zin.readEntryLimited(cap) ?: continue
                    if (e.name.startsWith(fontsPrefix)) {
                        // The running total grows before the check and includes the sizes of
                        // skipped fonts. Once it passes 300 MiB, every later font entry is dropped
                        // too.
                        fontTotal += data.size
                        if (fontTotal > totalFontMax) continue
                    }
                    if (e.name.startsWith(picturePrefix)) {
                        // Pictures follow the same running-total rule, against totalPictureMax.
                        pictureTotal += data.size
                        if (pictureTotal > totalPictureMax) continue
                    }
                    entries[e.name] = data
                }
            }
        } catch (e: Exception) {
            // Any exception while unzipping becomes a ThemeFormatException; the cause is not kept.
            throw ThemeFormatException()
        }
        val manifestBytes = entries[manifestName] ?: throw ThemeFormatException()
        // The manifest is decoded as UTF-8. A null result from parseManifest, caused by bad JSON
        // or a wrong marker, fails the import.
        val theme = parseManifest(String(manifestBytes, Charsets.UTF_8)) ?: throw ThemeFormatException()
        val light = mutableMapOf<ReadingTheme, ByteArray>()
        val dark = mutableMapOf<ReadingTheme, ByteArray>()
        // The manifest maps each picture key (a theme's name, with "-dark" for night mode) to its entry.
        for ((tname, path) in theme.pictures) {
            // Example: key 'X-dark' gives base 'X' and goes to the dark map. A key that names no
            // ReadingTheme is skipped.
            val isDark = tname.endsWith(nightThemeSuffix)
            val base = if (isDark) tname.dropLast(nightThemeSuffix.length) else tname
            val t = ReadingTheme.entries.firstOrNull { it.name == base } ?: continue
            // The path comes from the manifest, so it is checked here as well, and only entries
            // that survived the read filters can be found.
            if (!isSafeEntryPath(path)) continue
            val b = entries[path] ?: continue
            if (isDark) dark[t] = b else light[t] = b
        }
        // Only files the manifest lists are taken, and only with a supported extension, compared
        // without case. Each is keyed by the part after the last '/', so 'fonts/Serif.ttf' becomes
        // 'Serif.ttf'. When two listed paths end alike, the later one wins.
        val fonts = (theme.font?.files ?: emptyList())
            .filter {
                isSafeEntryPath(it) &&
                    it.substringAfterLast('.').lowercase() in FontFile.FontParser.supportedExtensions

            }
            .mapNotNull { entries[it]?.let { b -> it.substringAfterLast('/') to b } }
            .toMap()
        return ParsedTheme(
            theme = theme,
            lightPictures = light,
            darkPictures = dark,
            fonts = fonts,
            newerFormat = theme.version > compatibleFormatVersion,
        )
    }

    /** Parse a manifest; rejects the whole file when the `format` marker is absent or invalid. */
    fun parseManifest(text: String): Manifest? {
        // Uses the default strict Json rather than the lenient decoder, so malformed JSON or a
        // root that is not an object returns null.
        val root = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        // The marker must be a primitive with exactly the expected content; otherwise the whole
        // file is rejected.
        if ((root["format"] as? JsonPrimitive)?.content != "calibre-reader-theme") return null
        // Missing settings, or settings that are not an object, fall back to defaults instead of
        // failing.
        val settings = (root["settings"] as? JsonObject)?.let(::parseSettings) ?: ReadingSettings.DEFAULT
        val font = (root["font"] as? JsonObject)?.let { f ->
            val family = (f["family"] as? JsonPrimitive)?.content ?: return@let null
            // Non-primitive items in files are skipped.
            val files = (f["files"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
            FontInfo(
                family = family,
                files = files,
                source = (f["source"] as? JsonPrimitive)?.content,
                readingFont = (f["readingFont"] as? JsonPrimitive)?.content,
            )
        }
        // string() accepts only JSON strings, so a numeric name becomes "" and a numeric createdBy
        // becomes null. Picture paths use content, so numbers are accepted there. An unparseable
        // createdAt becomes the current time, and a missing or non-integer version becomes 1.
        return Manifest(
            name = root.string("name") ?: "",
            settings = settings.clamped(),
            createdAt = root.string("createdAt")
                ?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }
                ?: System.currentTimeMillis(),
            createdBy = root.string("createdBy"),
            pictures = (root["pictures"] as? JsonObject)
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.let { k to it } }
                ?.toMap()
                ?: emptyMap(),
            font = font,
            language = root.string("language"),
            version = (root["version"] as? JsonPrimitive)?.intOrNull ?: 1,
        )
    }

    /**
     * Decode settings tolerantly: map the legacy margin, vertical margin and bold switch,
     * normalize out-of-range values, and fall back to defaults for anything
     * unreadable.
     */
    fun parseSettings(obj: JsonObject): ReadingSettings {
        // Works on a mutable copy so legacy keys can be added before decoding; obj itself stays
        // unchanged.
        val m = obj.toMutableMap()
        // A lone margin is copied to rightMargin only when rightMargin is absent, so the newer key
        // wins.
        if ("rightMargin" !in m) {
            m["margin"]?.let { m["rightMargin"] = it } // a single `margin` stands for the right one.
        }
        // verticalMargin fills topMargin and bottomMargin separately, each only when that key is
        // missing.
        obj["verticalMargin"]?.let {
            if ("topMargin" !in m) m["topMargin"] = it
            if ("bottomMargin" !in m) m["bottomMargin"] = it
        }
        // Only a value whose content is "true", whether boolean or string, counts. An existing
        // boldness wins.
        if ("boldness" !in m && (obj["boldText"] as? JsonPrimitive)?.content == "true") {
            m["boldness"] = JsonPrimitive(1.0) // the bold switch means full boldness.
        }
        // Font families are mapped before decoding. If decoding throws, all settings fall back to
        // DEFAULT, not field by field, and the result is clamped either way.
        return runCatching { json.decodeFromJsonElement(ReadingSettings.serializer(), localizeFontFamilies(JsonObject(m))) }
            .getOrDefault(ReadingSettings.DEFAULT)
            .clamped()
    }

    /**
     * Maps three-letter bibliographic codes to two-letter codes. normalizeLanguageCode tries this
     * table before LanguageCodes.
     */
    private val iso3ToIso1 = mapOf(
        "chi" to "zh", "fre" to "fr", "ger" to "de", "dut" to "nl", "gre" to "el",
        "per" to "fa", "cze" to "cs", "slo" to "sk", "rum" to "ro", "wel" to "cy",
        "arm" to "hy", "geo" to "ka", "baq" to "eu", "ice" to "is", "mac" to "mk",
        "may" to "ms", "alb" to "sq", "bur" to "my", "tib" to "bo",
    )

    /**
     * Maps every stored `fontFamily` name onto a known [ReaderFontFamily] before decoding.
     */
    private fun localizeFontFamilies(value: JsonElement): JsonElement = when (value) {
        is JsonObject -> JsonObject(
            value.mapValues { (key, child) ->
                if (key == "fontFamily" && child is JsonPrimitive) {
                    // Replaces the stored value, at any depth, with the name of whatever
                    // ReaderFontFamily.fromName returns.
                    JsonPrimitive(ReaderFontFamily.fromName(child.content).name)
                } else {
                    // Every other value is recursed into unchanged.
                    localizeFontFamilies(child)
                }
            },
        )
        is JsonArray -> JsonArray(value.map(::localizeFontFamilies))
        else -> value
    }

    /**
     * Reduces a language tag to a two-letter ISO 639-1 code where one is known,
     * or null when the tag names no language.
     */
    fun normalizeLanguageCode(language: String): String? {
        var raw = language.lowercase()
        // Splits on '-' or '_' and keeps only the primary subtag, e.g. 'pt_BR' gives 'pt'.
        val parts = raw.split('-', '_')
        raw = parts.firstOrNull() ?: ""
        // An empty subtag and the special codes for undetermined, multiple, no linguistic content
        // and missing languages give null.
        if (raw.isEmpty() || raw in setOf("und", "mul", "zxx", "mis")) return null
        // Any two-letter subtag is returned as it is, without checking that it names a language.
        if (raw.length == 2) return raw
        // Longer codes try the local table, then LanguageCodes.toIso1, and are otherwise returned
        // unchanged. Example: 'ger' gives 'de'.
        return iso3ToIso1[raw] ?: (LanguageCodes.toIso1(raw) ?: raw)
    }

    /**
     * Sample-page descriptions, keyed mostly by two-letter codes plus two script variants for
     * Chinese.
     */
    private val localizedDescriptions = mapOf(
        "en" to "A page in these settings: the theme’s colours, the font and its size, the space between lines and words.",
        "zh-Hans" to "以这些设置排出的一页：主题的颜色、字体与字号、行与行、字与字之间的距离。",
        "zh-Hant" to "以這些設定排出的一頁：主題的顏色、字體與字號、行與行、字與字之間的距離。",
        "ja" to "この設定で組んだページ：テーマの色、書体と文字の大きさ、行と行、文字と文字の間隔。",
        "ko" to "이 설정으로 짠 한 페이지: 테마의 색, 글꼴과 글자 크기, 줄과 줄, 글자와 글자 사이의 간격.",
        "ar" to "صفحة بهذه الإعدادات: ألوان السمة، والخط وحجمه، والمسافة بين الأسطر والكلمات.",
        "he" to "עמוד בהגדרות האלה: צבעי ערכת הנושא, הגופן וגודלו, והמרווח בין השורות והמילים.",
        "th" to "หน้าหนึ่งในการตั้งค่านี้: สีของธีม แบบอักษรและขนาด ระยะห่างระหว่างบรรทัดและคำ",
        "hi" to "इन सेटिंग्स में एक पन्ना: थीम के रंग, फ़ॉन्ट और उसका आकार, पंक्तियों और शब्दों के बीच की दूरी।",
        "ru" to "Страница с этими настройками: цвета темы, шрифт и его размер, расстояние между строками и словами.",
        "uk" to "Сторінка з цими налаштуваннями: кольори теми, шрифт і його розмір, відстань між рядками та словами.",
        "el" to "Μια σελίδα με αυτές τις ρυθμίσεις: τα χρώματα του θέματος, η γραμματοσειρά και το μέγεθός της, το διάστημα ανάμεσα στις γραμμές και στις λέξεις.",
        "fr" to "Une page avec ces réglages : les couleurs du thème, la police et sa taille, l’espace entre les lignes et les mots.",
        "de" to "Eine Seite mit diesen Einstellungen: die Farben des Themas, die Schrift und ihre Größe, der Abstand zwischen Zeilen und Wörtern.",
        "es" to "Una página con estos ajustes: los colores del tema, la fuente y su tamaño, el espacio entre líneas y palabras.",
        "it" to "Una pagina con queste impostazioni: i colori del tema, il carattere e la sua dimensione, lo spazio tra le righe e le parole.",
        "pt" to "Uma página com estas definições: as cores do tema, a fonte e o seu tamanho, o espaço entre linhas e palavras.",
        "nl" to "Een pagina met deze instellingen: de kleuren van het thema, het lettertype en de grootte ervan, de ruimte tussen regels en woorden.",
        "pl" to "Strona w tych ustawieniach: kolory motywu, czcionka i jej rozmiar, odstępy między wierszami i słowami.",
        "tr" to "Bu ayarlarla bir sayfa: temanın renkleri, yazı tipi ve boyutu, satırlar ve sözcükler arasındaki boşluk.",
        "vi" to "Một trang với các thiết lập này: màu của chủ đề, phông chữ và cỡ chữ, khoảng cách giữa các dòng và các từ.",
    )

    private val EN_DESCRIPTION: String get() = localizedDescriptions.getValue("en")

    /** A description of the sample page in the given language, with an English fallback. */
    fun getDescription(languageCode: String?): String {
        // English is the result on every path that finds nothing better.
        val fallback = EN_DESCRIPTION
        languageCode ?: return fallback
        // An exact key match wins first, so 'zh-Hans' hits directly, while 'zh-hans' goes through
        // normalization.
        localizedDescriptions[languageCode]?.let { return it }
        val lang = normalizeLanguageCode(languageCode) ?: return fallback
        return when (lang) {
            "zh" -> {
                // Traditional is chosen for a Hant script or a TW, HK or MO region, compared
                // without case. Every other Chinese tag gets simplified. Example: 'zh_TW' becomes
                // 'zh-tw' and selects Hant.
                val t = languageCode.lowercase().replace('_', '-')
                val traditional = t.contains("hant") || t.endsWith("-tw") || t.endsWith("-hk") || t.endsWith("-mo")
                localizedDescriptions.getValue(if (traditional) "zh-Hant" else "zh-Hans")
            }
            else -> localizedDescriptions[lang]
                ?: localizedDescriptions[
                    when (ReaderFontFamily.Script.fromLanguageTag(lang)) {

                        // A language without its own text borrows one from the same script group.
                        // Scripts not listed here fall back to English.
                        ReaderFontFamily.Script.chinese -> "zh-Hans"
                        ReaderFontFamily.Script.japanese -> "ja"
                        ReaderFontFamily.Script.korean -> "ko"
                        ReaderFontFamily.Script.arabic -> "ar"
                        ReaderFontFamily.Script.hebrew -> "he"
                        ReaderFontFamily.Script.thai -> "th"
                        ReaderFontFamily.Script.southAsian -> "hi"
                        else -> null
                    },
                ]
                ?: fallback
        }
    }

    // ── zip safety ────────────────────────────────────────────────────

    fun isSafeEntryPath(path: String): Boolean {
        // Reject paths rooted at either separator and any that climb out with "..".
        if (path.startsWith("/") || path.startsWith("\\")) return false
        // Splits on both separators, so 'a\..\b' is rejected as well as 'a/../b', while names such
        // as '..x' are allowed.
        val segments = path.split('/', '\\')
        return segments.none { it == ".." }
    }

    /**
     * Reads the current entry to its end, returning null as soon as more than limit bytes have
     * arrived. At most limit plus one buffer is held, and the size declared in the entry header is
     * not relied on.
     */
    private fun ZipInputStream.readEntryLimited(limit: Int): ByteArray? {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // Exactly limit bytes is allowed; a single byte more gives null.
            if (out.size() > limit) return null
        }
        return out.toByteArray()
    }

    // ── small JSON helpers ───────────────────────────────────────────

    private fun JsonObject.string(key: String): String? =
        ((this[key] as? JsonPrimitive)?.takeIf { it.isString })?.content
}
