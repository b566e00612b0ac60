package com.garrelia.core.epub

import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * Random access to the parts of a ZIP package, read on demand with size limits.
 */
class ZipPackage(file: File) {
    class Relationship(val type: String, val target: String, val external: Boolean)

    /** Thrown when a part or the package exceeds its read limit. */
    class PartTooLargeException : IOException("The part is larger than the app reads.")

    private val zip = ZipFile(file)
    /**
     * Keys are normalized and lowercased, so lookups ignore case. When two entries collide this
     * way, the first one indexed is kept.
     */
    private val parts = HashMap<String, ZipEntry>()
    /**
     * Only parseInto adds to this total. readPart and openPart do not.
     */
    private var bytesRead = 0L

    /** Whether the decompressed byte budget for this open package is exhausted. */
    val isLimitExceeded: Boolean
        get() = bytesRead >= MAX_BYTES_PER_BOOK

    fun hasPart(name: String): Boolean =
        parts.containsKey(EpubPaths.normalizePath(name).lowercase())

    init {
        var names = 0
        val all = zip.entries()
        // Directories do not count toward the cap. File entries past the cap are never indexed and
        // look missing.
        while (all.hasMoreElements() && names < MAX_ENTRIES_PER_PACKAGE) {
            val entry = all.nextElement()
            if (entry.isDirectory) continue
            names++
            parts.putIfAbsent(EpubPaths.normalizePath(entry.name).lowercase(), entry)
        }
    }

    /** Reads a part whole, or null if it is missing, unreadable or larger than [maxBytes]. */
    fun readPart(name: String, maxBytes: Long = MAX_PART_BYTES): ByteArray? {
        val entry = parts[EpubPaths.normalizePath(name).lowercase()] ?: return null
        // Any failure, including going over maxBytes, becomes null.
        return runCatching {
            LimitedInputStream(zip.getInputStream(entry), maxBytes).use(InputStream::readBytes)
        }.getOrNull()
    }

    fun openPart(name: String): HelpResource? = readPart(name)?.let {
        HelpResource(it, EpubPaths.mimeTypeOf(name))
    }

    /** Parses a part with [handler]; false if it is missing, unreadable or over a limit. */
    fun parseInto(name: String, handler: XmlElementHandler, maxBytes: Long = MAX_XML_BYTES): Boolean {
        val entry = parts[EpubPaths.normalizePath(name).lowercase()] ?: return false
        // Once the package budget is spent, every later parse returns false without reading.
        if (isLimitExceeded) return false
        return try {
            // Both limits apply. The per-part check runs first, then the package budget.
            LimitedInputStream(zip.getInputStream(entry), maxBytes, ::addBytesRead).use { input ->
                parse(input, handler)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * All relationships of a part. Internal targets are already resolved
     * relative to the base; external targets are kept as is.
     */
    fun readRelationships(partName: String): Map<String, Relationship> {
        // "word/document.xml" maps to "word/_rels/document.xml.rels", and "" maps to
        // "_rels/.rels", the package relationships.
        val base = partName.substringBeforeLast('/', "")
        val fileName = partName.substringAfterLast('/')
        val relsPath = if (base.isEmpty()) "_rels/$fileName.rels" else "$base/_rels/$fileName.rels"
        val handler = RelationshipsHandler(base)
        // The result is ignored. A missing or failed relationships part yields an empty or partial
        // map.
        parseInto(relsPath, handler)
        return handler.relationships
    }

    /** The `officeDocument` part from the package relationships, or the fallback. */
    fun findOfficeDocument(fallback: String): String =
        readRelationships("")
            .values
            .firstOrNull { it.type.endsWith("/officeDocument") && !it.external }
            ?.target
            ?.takeIf { hasPart(it) }
            ?: fallback

    /**
     * The check uses >=, so the read that brings the total exactly to the budget already throws.
     */
    private fun addBytesRead(bytes: Int) {
        bytesRead += bytes
        if (isLimitExceeded) throw PartTooLargeException()
    }

    /** Collects the `Relationship` elements of a relationships part by id. */
    private class RelationshipsHandler(private val folder: String) : XmlElementHandler() {
        val relationships = LinkedHashMap<String, Relationship>()

        override fun onElement(name: String, attrs: Map<String, String>) {
            if (name != "Relationship") return
            val id = attrs["Id"] ?: return
            val target = attrs["Target"] ?: return
            // An absent TargetMode compares as null and counts as internal.
            val external = attrs["TargetMode"].equals("External", ignoreCase = true)
            // For a duplicate Id, the later Relationship replaces the earlier one.
            relationships[id] = Relationship(
                attrs["Type"] ?: "",
                if (external) target else EpubPaths.resolveHref(target, "$folder/x").first,
                external,
            )
        }
    }

    /**
     * Throws [PartTooLargeException] once more than [limit] bytes were read
     * and reports each positive read count to [onBytesRead].
     */
    class LimitedInputStream(
        input: InputStream,
        private val limit: Long,
        private val onBytesRead: (Int) -> Unit = {},
    ) : FilterInputStream(input) {
        private var count = 0L

        private fun countBytes(read: Int): Int {
            if (read > 0) {
                count += read
                // Exactly limit bytes are allowed. The first byte beyond it throws before
                // onBytesRead sees the chunk.
                if (count > limit) throw PartTooLargeException()
                // The callback may throw too, which is how the package budget stops a read.
                onBytesRead(read)
            }
            return read
        }

        // End of stream (-1) is not counted.
        override fun read(): Int = super.read().also { if (it >= 0) countBytes(1) }

        override fun read(b: ByteArray, off: Int, len: Int): Int = countBytes(super.read(b, off, len))
    }

    companion object {
        /** Default upper bound for one read part: 32 MiB. */
        const val MAX_PART_BYTES = 32L * 1024 * 1024

        /** Default upper bound for one parsed XML part: 40 MiB. */
        const val MAX_XML_BYTES = 40L * 1024 * 1024

        /** Decompressed byte budget for XML parsing per opened package: 256 MiB. */
        const val MAX_BYTES_PER_BOOK = MAX_PART_BYTES * 8

        /** Upper bound for indexed file entries per package. */
        const val MAX_ENTRIES_PER_PACKAGE = 50_000

        /** Parses [stream] with [handler], with external entities and DTDs disabled where supported. */
        fun parse(stream: InputStream, handler: DefaultHandler) {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = true
            // Parsers that do not recognize a feature throw, so each setting is tried on its own
            // and skipped if unsupported.
            runCatching { factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true) }
            for (feature in listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
            )) {
                runCatching { factory.setFeature(feature, false) }
            }
            // With this set, a document that has a DOCTYPE fails to parse, and parseXml returns
            // false.
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            try {
                factory.newSAXParser().parse(InputSource(stream), handler)
            } catch (e: XmlElementHandler.ElementLimitException) {
                // The handler stopped the parse; what was read so far stands.
            }
        }
    }
}
