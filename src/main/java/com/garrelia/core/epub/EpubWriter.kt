package com.garrelia.core.epub

import com.garrelia.core.manuscript.ManuscriptHtml
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Writes a book's documents and resources out as an EPUB 3 file. Every file is
 * moved under `OEBPS/`, HTML documents are renamed to `.xhtml`, and links in
 * documents and stylesheets are rewritten to the new paths.
 */
object EpubWriter {

    /** A file of the source book as it will be written to the zip. */
    private class ManifestItem(
        val zipPath: String,
        val mediaType: String,
        var data: ByteArray,
        val isDocument: Boolean
    )

    private class NavEntry(val title: String, val zipPath: String, val fragment: String?, val level: Int)

    /**
     * State of one write run: the source book's files registered so far, keyed
     * by their normalized, lower-cased path, so each file is read and written once.
     */
    private class BookSession(private val source: Book) {
        private val items = HashMap<String, ManifestItem>()
        private val order = ArrayList<String>()        // reading order (registration order)
        private val seenPaths = HashSet<String>()
        private val originalPaths = HashMap<String, String>()   // by normalized key
        private val rawContent = HashMap<String, String>()      // decoded text, stylesheets & documents

        /**
         * Documents that were registered only as link targets; they go into the
         * spine as non-linear items. Computed by [computeSpine]; read by [writeEpub].
         */
        private var spine: List<String> = emptyList()

        /** Keys of the source spine's documents, in reading order. */
        private val spineKeys = ArrayList<String>()

        /** Documents and stylesheets whose links still need rewriting. */
        private val pendingQueue = ArrayDeque<String>()

        /**
         * Registers the source spine's documents, then rewrites the links of every
         * queued document and stylesheet; link targets found on the way are
         * registered and queued in turn. Reports progress up to 0.95.
         */
        fun computeSpine(progress: (Double) -> Unit) {
            val usedKeys = HashSet<String>()
            for (entry in source.spine) {
                val key = EpubPaths.normalizePath(entry.path).lowercase()
                if (!usedKeys.add(key)) continue
                // A missing resource registers nothing.
                if (registerItem(entry.path) == null) continue
                val item = items[EpubPaths.normalizePath(entry.path).lowercase()]
                if (item == null || !item.isDocument) continue
                spineKeys.add(key)
            }
            if (spineKeys.isEmpty()) throw NoDocumentsException()
            // Table-of-contents targets are registered before the queue runs, so they are written and rewritten too.
            for (tocEntry in source.toc) registerItem(tocEntry.path)

            var done = 0
            while (pendingQueue.isNotEmpty()) {
                val key = pendingQueue.removeFirst()
                rewriteDocument(key)
                done++
                progress(min(0.95, done.toDouble() / max(done + pendingQueue.size, spineKeys.size)))
            }

            val inRange = spineKeys.toSet()
            spine = order.filter { items[it]?.isDocument == true && it !in inRange }
        }

        /**
         * Returns the manifest entry for [originalPath], reading and registering
         * it the first time, or null if the book has no such resource. Documents
         * and stylesheets are queued for link rewriting.
         */
        private fun registerItem(originalPath: String): ManifestItem? {
            val key = EpubPaths.normalizePath(originalPath).lowercase()
            // Returning the existing item before queuing anything lets files that link to each
            // other terminate: each file is queued at most once.
            items[key]?.let { return it }
            // A path that normalizes to nothing registers nothing.
            if (key.isEmpty()) return null
            val resource = source.getResource(EpubPaths.normalizePath(originalPath)) ?: return null
            val isHtml = resource.isXhtml(originalPath)
            // For example, "Text/ch1.html" becomes "OEBPS/Text/ch1.xhtml". A dot in a directory
            // name alone is not treated as an extension.
            val desired = if (isHtml)
                "OEBPS/${EpubPaths.normalizePath(originalPath).stripExtension()}.xhtml"
            else "OEBPS/${EpubPaths.normalizePath(originalPath)}"
            // Two sources can map to one name, such as "a.htm" and "a.html". The second becomes
            // "OEBPS/a-2.xhtml".
            val path = uniquePath(desired)
            val guessedMime = EpubPaths.mimeTypeOf(originalPath)
            // HTML documents are always written as XHTML, so their
            // declared type is canonicalized while the actual bytes are kept
            // as-is.
            val mediaType = when {
                isHtml -> "application/xhtml+xml"
                // Content is sniffed only when the file name gives no type; the resource's
                // declared type is the last resort.
                guessedMime == "application/octet-stream" ->
                    detectMimeType(resource.data) ?: resource.mimeType
                else -> guessedMime
            }
            val item = ManifestItem(path, mediaType, resource.data, isHtml)
            items[key] = item
            originalPaths[key] = EpubPaths.normalizePath(originalPath)
            // Registration order is the manifest order, and it gives the item ids in writeEpub.
            order.add(key)
            // Only documents and stylesheets are decoded to text; every other resource keeps its
            // bytes untouched.
            if (isHtml || mediaType == "text/css") {
                rawContent[key] = resource.decodeText()
                pendingQueue.addLast(key)
            }
            return item
        }

        private fun HelpResource.isXhtml(path: String): Boolean =
            when (mimeType.lowercase()) {
                "text/html", "application/xhtml+xml" -> true
                "text/xml" -> path.lowercase().let { it.endsWith("htm") || it.endsWith("html") }
                else -> false
            }

        private fun String.stripExtension(): String =
            if (substringAfterLast('/').contains('.')) substringBeforeLast('.') else this

        /**
         * Returns [desired], or `desired-2`, `desired-3`, ... (before the extension)
         * if that zip path is already taken, ignoring case, or is one of the
         * generated package files.
         */
        private fun uniquePath(desired: String): String {
            var path = desired
            var index = 2
            while (path.lowercase() in seenPaths
                || path == OPF_PATH || path == "OEBPS/nav.xhtml" || path == "OEBPS/toc.ncx"
            ) {
                // The suffix is always rebuilt from [desired], so retries give "a-2.png", then
                // "a-3.png", never "a-2-3.png".
                val extension = desired.substringAfterLast('/').substringAfterLast('.', "")
                path = desired.stripExtension() + "-$index" + if (extension.isEmpty()) "" else ".$extension"
                index++
            }
            // Paths are stored lower-cased so that "A.png" and "a.png" can't both be used.
            seenPaths.add(path.lowercase())
            return path
        }

        /**
         * Replaces a manifest item's data with its source text, links rewritten;
         * the raw text is removed from [rawContent] here.
         */
        private fun rewriteDocument(key: String) {
            val item = items[key] ?: return
            // Removing the text makes a second call for the same key a no-op.
            val content = rawContent.remove(key) ?: return
            val originalPath = originalPaths[key] ?: key
            val zipPath = item.zipPath
            item.data = if (item.isDocument) {
                val title = source.spine.firstOrNull { EpubPaths.normalizePath(it.path).lowercase() == key }?.title.orEmpty()
                HtmlLinkRewriter.rewrite(content, title) { rewriteLink(originalPath, zipPath, it) }.toByteArray()
            } else {
                content.rewriteCss(originalPath, zipPath).toByteArray()
            }
        }

        /**
         * Rewrites a link inside a carried-over file so it still resolves
         * after every path has moved under `OEBPS/`. Empty links, fragment-only
         * links and links with a scheme are left untouched; anything else is
         * resolved against the file's original path, its target is registered,
         * and the link is pointed at the target's new zip path, with the fragment
         * percent-encoded. A link whose target can't be found is left as it was.
         */
        private fun rewriteLink(originalDir: String, zipDir: String, href: String): String {
            val link = href.trim()
            // Untouched links are returned untrimmed, exactly as found.
            if (link.isEmpty() || link.startsWith("#") || link.hasScheme()) return href
            val resolved = EpubPaths.resolveHref(link, originalDir)
            // Registering the target may queue it for rewriting; the loop in computeSpine picks it
            // up.
            val item = registerItem(resolved.first) ?: return href
            val newHref = relativePath(zipDir, item.zipPath) +
                resolved.second?.let { "#" + it.percentEncode(keepPath = true) }.orEmpty()
            return newHref
        }

        /**
         * Rewrites `url(...)` references and `@import` targets in a stylesheet,
         * and drops a `@charset` rule, since the output is always UTF-8.
         */
        private fun String.rewriteCss(originalPath: String, zipPath: String): String {
            val charset = """@charset\s+["'][^"']*["']\s*;""".toRegex(RegexOption.IGNORE_CASE)
            val css = charset.replaceFirst(this, "")
            // Group 1 is the optional quote of url(...), repeated by \1; group 4 is a quoted
            // @import target. `@import url(...)` is handled by the url alternative.
            val link = """url\(\s*(['"]?)([^'")]+)\1\s*\)|@import\s+(['"])([^'"]+)\3""".toRegex(RegexOption.IGNORE_CASE)
            val result = StringBuilder()
            var from = 0
            for (match in link.findAll(css)) {
                val reference = match.groups[2] ?: match.groups[4] ?: continue
                // Only the reference text is replaced; quotes, `url(` and `@import` stay in place.
                result.append(css, from, reference.range.first)
                    .append(rewriteLink(originalPath, zipPath, reference.value))
                from = reference.range.last + 1
            }
            return result.append(css, from, css.length).toString()
        }

        fun writeEpub(meta: Metadata, file: File, extraResources: List<Resource>) {
            ZipOutputStream(file.outputStream().buffered()).use { zip ->
                // mimetype must be first and stored uncompressed (EPUB OCF).
                zip.setMethod(ZipOutputStream.STORED)
                val mimetypeBytes = MIMETYPE.toByteArray()
                // A stored entry needs its size and CRC-32 before it is written.
                val mimetypeEntry = ZipEntry("mimetype").apply {
                    size = mimetypeBytes.size.toLong()
                    // A stored entry's compressed size equals its size.
                    compressedSize = size
                    crc = CRC32().apply { update(mimetypeBytes) }.value
                }
                zip.putNextEntry(mimetypeEntry)
                zip.write(mimetypeBytes)
                zip.closeEntry()
                zip.setMethod(ZipOutputStream.DEFLATED)
                zip.putEntry("META-INF/container.xml", CONTAINER_XML.toByteArray())

                val manifestEntries = ArrayList<String>()
                val idMap = HashMap<String, String>()
                for ((i, key) in order.withIndex()) {
                    val item = items[key] ?: continue
                    // Ids follow registration order, so a document's id is known from its key when
                    // the spine is built below.
                    val id = "item${i + 1}"
                    idMap[key] = id
                    // Manifest hrefs are relative to the OPF's directory. For example,
                    // "OEBPS/Text/ch1.xhtml" becomes "Text/ch1.xhtml".
                    val href = relativePath(OPF_PATH, item.zipPath).xmlEncode()
                    manifestEntries.add("<item id=\"$id\" href=\"$href\" media-type=\"${item.mediaType}\"/>")
                    zip.putEntry(item.zipPath, item.data)
                }
                // Additional files supplied by the caller go into the manifest only.
                for ((i, resource) in extraResources.withIndex()) {
                    // The extras go through uniquePath so they can't overwrite a book file or a
                    // package file.
                    val path = uniquePath("OEBPS/${EpubPaths.normalizePath(resource.path)}")
                    zip.putEntry(path, resource.data)
                    val href = relativePath(OPF_PATH, path).xmlEncode()
                    manifestEntries.add("<item id=\"extra${i + 1}\" href=\"$href\" media-type=\"${resource.mediaType.xmlEncode()}\"/>")
                }

                var coverMetaXml = ""
                meta.cover?.takeIf { it.isNotEmpty() }?.let { cover ->
                    val isPng = cover.size > 3 && cover[0] == 0x89.toByte() && cover[1] == 'P'.code.toByte()
                    // uniquePath keeps the cover from replacing a book file that is already named
                    // cover.png or cover.jpg.
                    val coverPath = uniquePath("OEBPS/cover." + if (isPng) "png" else "jpg")
                    zip.putEntry(coverPath, cover)
                    val coverHref = relativePath(OPF_PATH, coverPath).xmlEncode()
                    manifestEntries.add(
                        "<item id=\"cover-image\" href=\"$coverHref\" " +
                            "media-type=\"${if (isPng) "image/png" else "image/jpeg"}\" properties=\"cover-image\"/>"
                    )
                    coverMetaXml = "<meta name=\"cover\" content=\"cover-image\"/>"
                }

                val navEntries = ArrayList<NavEntry>()
                for (item in source.toc) {
                    val tocItem = registerItem(item.path) ?: continue
                    if (tocItem.isDocument) {
                        // Empty titles become a dash and negative levels become 0, so every entry
                        // has text and a valid depth.
                        navEntries.add(NavEntry(item.title.trim().ifEmpty { "—" }, tocItem.zipPath, item.fragment, max(0, item.level)))
                    }
                }
                if (navEntries.isEmpty()) {
                    // No usable TOC: fall back to the spine's own titles;
                    // entries without a title are skipped.
                    for (key in spineKeys) {
                        val tocItem = items[key] ?: continue
                        val title = source.spine.firstOrNull { EpubPaths.normalizePath(it.path).lowercase() == key }?.title
                            ?.ifEmpty { null } ?: continue
                        navEntries.add(NavEntry(title, tocItem.zipPath, fragment = null, level = 0))
                    }
                }
                // spineKeys is never empty here and each of its keys has an item, so the nav
                // always has at least one entry.
                if (navEntries.isEmpty()) {
                    spineKeys.firstOrNull()?.let { key ->
                        items[key]?.let { navEntries.add(NavEntry(meta.title.ifEmpty { "Start" }, it.zipPath, fragment = null, level = 0)) }
                    }
                }

                zip.putEntry("OEBPS/nav.xhtml", buildNav(navEntries, meta.title).toByteArray())
                zip.putEntry("OEBPS/toc.ncx", buildNcx(navEntries, meta).toByteArray())

                // nav.xhtml and toc.ncx sit beside the OPF, so their hrefs are bare file names.
                manifestEntries.add("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>")
                manifestEntries.add("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>")

                // Spine entries refer to each document's manifest id; documents
                // reached only through links follow as non-linear items.
                val spineRefs = spineKeys.mapNotNull { idMap[it]?.let { id -> "<itemref idref=\"$id\"/>" } }
                val extraRefs = spine.mapNotNull { idMap[it]?.let { id -> "<itemref idref=\"$id\" linear=\"no\"/>" } }
                val spineItemrefs = spineRefs + extraRefs

                val authorTags = meta.authors.filter { it.isNotEmpty() }.joinToString("\n    ") { "<dc:creator>${it.xmlEncode()}</dc:creator>" }
                val ppd = if (source.isPreformatted) " page-progression-direction=\"rtl\"" else ""
                val opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\" xml:lang=\"${meta.language.xmlEncode()}\">\n" +
                    "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n" +
                    "    <dc:identifier id=\"bookid\">${meta.identifier.xmlEncode()}</dc:identifier>\n" +
                    "    <dc:title>${meta.title.ifEmpty { "Untitled" }.xmlEncode()}</dc:title>\n" +
                    "    $authorTags\n" +
                    "    <dc:language>${meta.language.xmlEncode()}</dc:language>\n" +
                    "    <meta property=\"dcterms:modified\">${Instant.now().truncatedTo(ChronoUnit.SECONDS)}</meta>\n" +
                    "    <meta name=\"generator\" content=\"Calibre Reader\"/>\n" +
                    "    $coverMetaXml\n" +
                    "  </metadata>\n" +
                    "  <manifest>\n    ${manifestEntries.joinToString("\n    ")}\n  </manifest>\n" +
                    "  <spine toc=\"ncx\"$ppd>\n    ${spineItemrefs.joinToString("\n    ")}\n  </spine>\n" +
                    "</package>\n"
                zip.putEntry(OPF_PATH, opf.toByteArray())
            }
        }

        /** Links out of the nav document and out of the NCX are relative to
         *  where that navigation file lives under `OEBPS/`. */
        private fun resolveHref(baseDir: String, entry: NavEntry): String {
            // [baseDir] is the navigation file's name; relativePath drops it and keeps "OEBPS".
            // For example, "OEBPS/Text/ch1.xhtml" becomes "Text/ch1.xhtml".
            val relative = relativePath("OEBPS/$baseDir", entry.zipPath)
            return relative + entry.fragment?.let { "#" + it.percentEncode(keepPath = true) }.orEmpty()
        }

        private fun buildNav(entries: List<NavEntry>, title: String): String {
            val items = StringBuilder()
            var depth = -1
            for (entry in entries) {
                // A level can rise by at most one per entry, so a jump from 0 to 3 nests only one
                // list deeper.
                val level = min(entry.level, depth + 1)
                when {
                    level > depth -> items.append("<ol>")
                    else -> { items.append("</li>"); for (i in depth downTo level + 1) items.append("</ol></li>") }
                }
                depth = level
                items.append("<li><a href=\"").append(resolveHref("nav.xhtml", entry).xmlEncode())
                    .append("\">").append(entry.title.xmlEncode()).append("</a>")
            }
            while (depth >= 0) { items.append("</li></ol>"); depth-- }
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE html>\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n" +
                "<head><meta charset=\"utf-8\"/><title>${title.xmlEncode()}</title></head>\n" +
                "<body><nav epub:type=\"toc\" id=\"toc\">$items</nav></body>\n</html>\n"
        }

        private fun buildNcx(entries: List<NavEntry>, meta: Metadata): String {
            val points = StringBuilder()
            var depth = -1
            entries.forEachIndexed { i, entry ->
                val level = min(entry.level, depth + 1)
                // This closes the previous navPoint and every deeper one, down to and including
                // the new entry's level, so the new point becomes their sibling.
                for (j in depth downTo level) points.append("</navPoint>")
                depth = level
                // playOrder follows the entry order, starting at 1.
                points.append("<navPoint id=\"p${i + 1}\" playOrder=\"${i + 1}\"><navLabel><text>")
                    .append(entry.title.xmlEncode()).append("</text></navLabel><content src=\"")
                    .append(resolveHref("toc.ncx", entry).xmlEncode()).append("\"/>")
            }
            while (depth >= 0) { points.append("</navPoint>"); depth-- }
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n" +
                "  <head><meta name=\"dtb:uid\" content=\"${meta.identifier.xmlEncode()}\"/></head>\n" +
                "  <docTitle><text>${meta.title.xmlEncode()}</text></docTitle>\n" +
                "  <navMap>$points</navMap>\n</ncx>\n"
        }

        private fun String.hasScheme(): Boolean {
            val scheme = substringBefore(':', "")
            return scheme.isNotEmpty() && '/' !in scheme && scheme.all { it.isLetterOrDigit() || it in "+-." }
        }

        /**
         * Relative path from the directory of the file [baseDir] to [target]:
         * `..` per remaining segment up, then the target's remaining segments,
         * each percent-encoded.
         */
        private fun relativePath(baseDir: String, target: String): String {
            val base = baseDir.substringBeforeLast('/', "").split('/').filter { it.isNotEmpty() }
            val goal = target.split('/').filter { it.isNotEmpty() }
            var common = 0
            // The last target segment is the file name, so it is never counted as a shared
            // directory.
            while (common < base.size && common < goal.size - 1 && base[common] == goal[common]) common++
            val out = ArrayList<String>(base.size - common + goal.size - common)
            repeat(base.size - common) { out.add("..") }
            // Segments are encoded without keepPath, so a '?' in a file name becomes %3F. For
            // example, from "OEBPS/Text/ch1.xhtml" to "OEBPS/Images/a.png" the result is
            // "../Images/a.png".
            for (j in common until goal.size) out.add(goal[j].percentEncode(keepPath = false))
            return out.joinToString("/")
        }

        /**
         * Percent-encodes the UTF-8 bytes of a URL part (uppercase hex). ASCII
         * letters, digits and `-._~!$&'()*+,;=:@` stay as they are, plus `/` and
         * `?` when [keepPath] is set.
         */
        private fun String.percentEncode(keepPath: Boolean): String {
            val safe = "-._~!\$&'()*+,;=:@" + if (keepPath) "/?" else ""
            return buildString {
                for (byte in encodeToByteArray()) {
                    val code = byte.toInt() and 0xFF
                    val c = code.toChar()
                    // The code < 128 check is needed because a byte such as 0xE9 turns into a Char
                    // that isLetterOrDigit accepts.
                    if (code < 128 && (c.isLetterOrDigit() || c in safe)) append(c)
                    else append(String.format(Locale.ROOT, "%%%02X", code))
                }
            }
        }

        /** Guesses an image type from the leading bytes; null if none matches. */
        private fun detectMimeType(data: ByteArray): String? = when {
            data.startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            data.startsWith(0x89, 0x50, 0x4E, 0x47) -> "image/png"
            data.startsWith(0x47, 0x49, 0x46, 0x38) -> "image/gif"
            // WebP is a RIFF container, and its "WEBP" tag sits at offset 8.
            data.size > 12 && String(data, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
            data.startsWith(0x42, 0x4D) -> "image/bmp"
            else -> null
        }

        private fun ByteArray.startsWith(vararg signature: Int): Boolean =
            size >= signature.size && signature.indices.all { this[it] == signature[it].toByte() }

        private fun ZipOutputStream.putEntry(path: String, data: ByteArray) {
            putNextEntry(ZipEntry(path))
            write(data)
            closeEntry()
        }
    }

    /**
     * A file carried over to the output verbatim.
     */
    class Resource(val path: String, val mediaType: String, val data: ByteArray)

    private const val OPF_PATH = "OEBPS/content.opf"

    private const val MIMETYPE = "application/epub+zip"
    private val CONTAINER_XML = """<?xml version="1.0" encoding="UTF-8"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
  <rootfiles><rootfile full-path="$OPF_PATH" media-type="application/oebps-package+xml"/></rootfiles>
</container>
"""

    /** XML text/attribute escaping. */
    private fun String.xmlEncode(): String = ManuscriptHtml.escapeXml(this, true)

    class NoDocumentsException : Exception("The book has no documents to write.")

    /**
     * The new book's own metadata.
     */
    data class Metadata(
        val title: String,
        val authors: List<String> = emptyList(),
        val language: String = "und",
        val identifier: String = "urn:uuid:${UUID.randomUUID().toString().lowercase()}",
        val cover: ByteArray? = null
    )

    fun write(
        book: Book,
        metadata: Metadata,
        file: File,
        extraResources: List<Resource> = emptyList(),
        progress: (Double) -> Unit = {}
    ) {
        val session = BookSession(book)
        // computeSpine must run first: writeEpub relies on the rewritten data, spineKeys and the
        // non-linear list it fills. It throws NoDocumentsException before any file is opened.
        session.computeSpine(progress)
        session.writeEpub(metadata, file, extraResources)
        progress(1.0)
    }
}
