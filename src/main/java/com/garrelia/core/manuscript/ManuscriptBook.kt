package com.garrelia.core.manuscript

import com.garrelia.core.epub.Book
import com.garrelia.core.epub.BookChapter
import com.garrelia.core.epub.EpubPaths
import com.garrelia.core.epub.EpubWriter
import com.garrelia.core.epub.HelpResource
import com.garrelia.core.epub.TextDecoder
import com.garrelia.core.epub.TocEntry
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * A manuscript book on disk: an EPUB package whose chapters carry the manuscript's XHTML and
 * whose zip also holds `manuscript.json`, the manifest that recreates the manuscript.
 *
 * Reading it back parses the chapter XHTML into blocks again and prefers it wherever it
 * disagrees with the manifest.
 */
object ManuscriptBook {
    /**
     * Writes [manuscript] as a book to [file], embedding its manifest. The book is written to a
     * temporary file first, verified, and only then moved over [file].
     */
    fun writeBook(
        manuscript: Manuscript,
        pictures: Map<String, ByteArray>,
        title: String,
        authors: List<String>,
        language: String,
        cover: ByteArray?,
        file: File,
        fonts: Map<String, ByteArray> = emptyMap(),
    ) {
        // Keep only fonts the manuscript uses and whose bytes were supplied.
        val used = manuscript.fontNames
        val usedFonts = (manuscript.fonts ?: emptyList())
            .filter { it.family in used && it.file in fonts }
        // An empty font list is stored as null, so encodeJson leaves the key out of the manifest.
        val stored = manuscript.copy(fonts = usedFonts.ifEmpty { null })

        val book = EpubBook(stored, pictures, fonts, language, title)
        val resources = listOf(
            EpubWriter.Resource(MANUSCRIPT_PATH, "application/json", serializeManuscript(stored)),
        )
        val meta = EpubWriter.Metadata(title, authors, language, stored.identifier, cover)
        // The temporary file sits beside the target, so the move stays within one directory.
        val temp = File(file.parentFile, ".${UUID.randomUUID()}.epub")
        try {
            EpubWriter.write(book, meta, temp, resources)
            // Verify the file we just wrote by parsing it back before swapping it over the old
            // book; a bad write never replaces the original.
            val count = runCatching { com.garrelia.core.epub.EpubBook(temp).let { it.spine.size.also { _ -> it.close() } } }.getOrNull()
            // A parse failure leaves count null, which never equals the chapter count, so an
            // unreadable file is rejected just like one with a wrong spine length.
            if (count != stored.chapters.size) throw IOException("The manuscript could not be written.")
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing;
            // on any failure it removes the partial write.
            temp.delete()
        }
    }

    /** True when the zip at [file] is a manuscript (carries a manuscript.json); cheap, for detection. */
    fun containsManuscript(file: File): Boolean =
        runCatching { ZipFile(file).use { it.manifest() != null } }.getOrDefault(false)

    /**
     * Reads a manuscript book back, preferring the chapter XHTML where it disagrees with the
     * manifest. Throws [NotManuscriptException] when the zip carries no manuscript.json.
     */
    fun readBook(file: File): BookData {
        // Parse what the manuscript manifest says the content should be.
        val (manifest, names) = ZipFile(file).use { zf ->
            val entry = zf.manifest() ?: throw NotManuscriptException()
            val manifest = parseJson.decodeFromString(
                Stored.serializer(),
                zf.getInputStream(entry).readBytes().decodeToString(),
            ).manuscript
            // Entry names are collected while the zip is open and reused below to look up pictures
            // and fonts.
            Pair(manifest, zf.entries().asSequence().map { it.name }.toList())
        }
        val epub = com.garrelia.core.epub.EpubBook(file)
        try {
            // The XHTML wins over the manifest. Each manifest chapter whose spine file exists is
            // rebuilt from that XHTML unless it matches the manifest's own rendering; spine files
            // with no manifest chapter become new chapters with sequential ids.
            val tocTitles = HashMap<String, String>()
            // When several TOC entries point at one path, the first title is kept.
            for (ti in epub.toc) tocTitles.putIfAbsent(ti.path, ti.title)
            val chapters = mutableListOf<Manuscript.Chapter>()
            val included = HashSet<String>() // spine paths already read as manifest chapters
            for (manifestChapter in manifest.chapters) {
                val spineItem = epub.spine.firstOrNull {
                    // Chapters are matched by file name alone, so the directory holding the spine
                    // file does not matter.
                    it.path.substringAfterLast('/') == manifestChapter.id + ".xhtml"
                } ?: continue // no spine file for this id: the chapter is dropped
                val resource = epub.getResource(spineItem.path) ?: continue
                included.add(spineItem.path)
                val markup = TextDecoder.decode(resource.data)
                val markupChapter = ManuscriptHtml.parseChapter(markup, manifestChapter.id)
                // Both sides go through parseChapter, so only differences that survive parsing
                // count; an unchanged chapter keeps its manifest form as stored.
                val regenerated = ManuscriptHtml.parseChapter(ManuscriptHtml.buildChapterXhtml(manifestChapter, "und"), manifestChapter.id)
                chapters.add(if (markupChapter == regenerated) manifestChapter else {
                    // Title order is the XHTML title, then the TOC title for that path, then the
                    // manifest title.
                    val title = markupChapter.title.ifEmpty { tocTitles[spineItem.path] ?: manifestChapter.title }
                    markupChapter.copy(title = title)
                })
            }
            // Extra spine files take ids from nextChapter onward; with nextChapter 5, two extra
            // files become c5 and c6 and nextChapter is saved as 7.
            var next = manifest.nextChapter
            for (item in epub.spine) {
                // Spine files already read as manifest chapters are not added a second time.
                if (item.path in included) continue
                val resource = epub.getResource(item.path) ?: continue
                val id = "c${next++}"
                val parsed = ManuscriptHtml.parseChapter(TextDecoder.decode(resource.data), id)
                val title = parsed.title.ifEmpty { tocTitles[item.path] ?: item.title ?: "" }
                chapters.add(parsed.copy(title = title))
            }
            val manuscript = manifest.copy(chapters = chapters, nextChapter = next)
            val pictures = LinkedHashMap<String, ByteArray>()
            val fonts = LinkedHashMap<String, ByteArray>()
            ZipFile(file).use { zf ->
                for (chapter in chapters) for (block in chapter.blocks) {
                    // A picture used by several blocks is read only once.
                    if (block !is Manuscript.Block.Picture || pictures.containsKey(block.id)) continue
                    // Pictures are found by file name in any directory, ignoring case; the first
                    // matching entry is used.
                    val path = names.firstOrNull { it.substringAfterLast('/').equals(block.id, true) } ?: continue
                    zf.getEntry(path)?.let { pictures[block.id] = zf.getInputStream(it).readBytes() }
                }
                // Fonts listed in the manifest, found by their file name under Fonts/. The font
                // stylesheet is rebuilt on save.
                for (font in manuscript.fonts ?: emptyList()) {
                    // This match is case-sensitive and accepts any directory that ends in Fonts/.
                    names.firstOrNull { it.endsWith("Fonts/${font.file}") }
                        ?.let { path -> zf.getEntry(path)?.let { fonts[font.file] = zf.getInputStream(it).readBytes() } }
                }
            }
            return BookData(manuscript, pictures, fonts)
        } finally {
            epub.close()
        }
    }

    /** A manuscript read back from disk, with its picture bytes by picture id and its font
     *  bytes by font file name. */
    class BookData(
        val manuscript: Manuscript,
        val pictures: Map<String, ByteArray>,
        val fonts: Map<String, ByteArray>,
    )

    /** Serializes just the manuscript manifest (no zip), as it is stored in the book. */
    fun serializeManuscript(manuscript: Manuscript): ByteArray {
        /**
         * encodeDefaults makes the format number appear in every manifest.
         */
        val element = encodeJson.encodeToJsonElement(Stored.serializer(), Stored(FORMAT, manuscript))
        return JsonSerializer.serialize(element).toByteArray()
    }

    @Serializable
    private data class Stored(val format: Int = 1, val manuscript: Manuscript)

    private fun ZipFile.manifest(): ZipEntry? =
        entries().toList().firstOrNull { it.name.substringAfterLast('/') == MANUSCRIPT_FILE }

    /** The in-memory [Book] handed to [EpubWriter]: spine order is manuscript order. */
    private class EpubBook(
        manuscript: Manuscript,
        pictures: Map<String, ByteArray>,
        fonts: Map<String, ByteArray>,
        language: String,
        private val title: String,
    ) : Book {
        /**
         * Spine paths end in the chapter id plus .xhtml, which is what readBook matches on.
         */
        override val spine: List<BookChapter> = manuscript.chapters.map { BookChapter("Text/${it.id}.xhtml", it.title) }
        override val toc: List<TocEntry> = manuscript.chapters.map { TocEntry(it.title, "Text/${it.id}.xhtml") }

        // Lookup maps; requested paths are lowercased on access. Where keys collide, the first
        // entry wins.
        private val chapterByPath = manuscript.chapters.reversed().associate {
            "text/${it.id}.xhtml" to ManuscriptHtml.buildChapterXhtml(it, language).toByteArray(Charsets.UTF_8)
        }
        // The font stylesheet, built from the manuscript's fonts.
        private val fontCss = ManuscriptHtml.buildFontCss(manuscript.fonts ?: emptyList()).toByteArray(Charsets.UTF_8)
        /**
         * Keys are lowercased, so "A.png" and "a.png" collide and the first one supplied is kept.
         */
        private val pictureByPath = pictures.entries.reversed().associate { it.key.lowercase() to it.value }
        // Font bytes by lowercased file name, served under fonts/.
        private val fontByPath = fonts.entries.reversed().associate { it.key.lowercase() to it.value }

        override fun getResource(path: String): HelpResource? {
            // Requests are normalized and lowercased before lookup, so the case of the requested
            // path does not matter.
            val key = EpubPaths.normalizePath(path).lowercase()
            val chapter = chapterByPath[key]
            if (chapter != null) return HelpResource(chapter, "application/xhtml+xml")
            if (key == "styles/manuscript.css") return HelpResource(fontCss, "text/css")
            if (key.startsWith("fonts/")) {
                val font = fontByPath[key.removePrefix("fonts/")]
                if (font != null) return HelpResource(font, EpubPaths.mimeTypeOf(key))
            }
            if (key.startsWith("images/")) {
                val picture = pictureByPath[key.removePrefix("images/")]
                if (picture != null) return HelpResource(picture, EpubPaths.mimeTypeOf(key))
            }
            return null
        }
        override val name: String get() = title
    }

    private const val MANUSCRIPT_FILE = "manuscript.json"
    // Stored at the root of the zip.
    private const val MANUSCRIPT_PATH = MANUSCRIPT_FILE
    private const val FORMAT = 1

    /**
     * Unknown keys are ignored, so a manifest with extra fields still loads.
     */
    private val parseJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val encodeJson = Json { encodeDefaults = true; explicitNulls = false }
}
