package com.garrelia.core.readers

import com.garrelia.core.client.BookIdentifier
import com.garrelia.core.readers.ProgressRung.RungKind
import java.security.MessageDigest

/**
 * Identifier rungs for matching a book's reading progress: a uuid, a normalized ISBN-13,
 * or a normalized work key.
 */
object ProgressKeys {
    /**
     * The pattern accepts lowercase hex only, so extractUuid lowercases the candidate before
     * matching.
     */
    private val UUID_REGEX =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\$")

    /** Whether [type] is the sentinel progress identifier key. */
    fun isProgressKey(type: String): Boolean = type == "\u001fprogress"

    /**
     * Extract a lowercase uuid from an identifier
     * (`"urn:uuid:<uuid>"` or `"storage:…:<uuid>"`). Returns null when none/invalid.
     */
    fun extractUuid(identifier: String): String? {
        val candidate = when {
            identifier.startsWith("urn:uuid:") -> identifier.removePrefix("urn:uuid:")
            // Takes the text after the last colon, so "storage:a:b:<uuid>" yields just the uuid.
            identifier.startsWith("storage:") -> identifier.split(":").last()
            else -> return null
        }.lowercase()
        return if (UUID_REGEX.matches(candidate)) candidate else null
    }

    /** Normalize an ISBN-10/13 (any form) to ISBN-13 digits, or null if invalid. */
    fun normalizeIsbn(value: String): String? {
        // Each token pairs its text with its digit value (null when it is not a digit).
        val tokens = TextUtils.tokenizeWithNumericValues(TextUtils.toUpperRoot(value))
        val clean = tokens.joinToString("") { it.first }
        val digits = tokens.mapNotNull { it.second }
        // The ISBN-10 path needs exactly ten tokens, with X allowed only in the last place.
        if (tokens.size == 10 && tokens.dropLast(1).none { it.first == "X" }) {
            val checkValue = if (tokens.last().first == "X") 10 else digits.lastOrNull() ?: -1
            val body = digits.take(9)
            if (body.size != 9) return null
            // The weights run from 10 down to 2. For 0-306-40615-2 the sum is 130, and 130 + 2 =
            // 132 divides by 11.
            val sum = body.withIndex().sumOf { (i, d) -> d * (10 - i) }
            if ((sum + checkValue) % 11 != 0) return null
            // The old check digit is dropped and a new one is computed, so 0306406152 becomes
            // 9780306406157.
            val isbn13 = listOf(9, 7, 8) + body
            return isbn13.joinToString("") + isbn13Check(isbn13)
        }
        if (tokens.size == 13 && digits.size == 13 && (clean.startsWith("978") || clean.startsWith("979"))) {
            if (isbn13Check(digits.take(12)) != digits[12]) return null
            // All 13 tokens are digits here, so clean is just the digit string.
            return clean
        }
        return null
    }

    /** Mod-10 check digit over the first 12 digits of an ISBN-13. */
    private fun isbn13Check(digits: List<Int>): Int {
        // The weights alternate 1, 3, starting at 1. For 978030640615 the sum is 93, giving a
        // check digit of 7.
        val sum = digits.withIndex().sumOf { (i, d) -> d * (if (i % 2 == 0) 1 else 3) }
        // The outer % 10 turns a sum that is already a multiple of 10 into 0, not 10.
        return (10 - sum % 10) % 10
    }

    /**
     * Normalized work key: the title's word tokens + `|` + the primary author's token.
     */
    fun computeWorkKey(title: String, authors: List<String>): String {
        val base = workKeyBase(title, authors)
        val lastPipe = base.lastIndexOf('|')
        // The author part keeps its leading '|'. The title part below comes from the full title,
        // not just the text before ':'.
        val authorPart = base.substring(if (lastPipe >= 0) lastPipe else base.length).ifEmpty { "|" }
        val lowerTitle = TextUtils.toLowerRoot(TextUtils.trimSpaces(title))
        val firstSegment = TextUtils.keepWordTokens(lowerTitle).ifEmpty { lowerTitle }
        return firstSegment + authorPart
    }

    private fun workKeyBase(title: String, authors: List<String>): String {
        val lowerTitle = TextUtils.toLowerRoot(TextUtils.trimSpaces(title))
        // Only the title text before the first ':' counts here.
        val primary = lowerTitle.split(":", limit = 2).first()
        val firstSeg = TextUtils.keepWordTokens(primary).ifEmpty { TextUtils.keepWordTokens(lowerTitle) }
            .ifEmpty { lowerTitle }
        val rawAuthor = TextUtils.trimSpaces(authors.firstOrNull().orEmpty())
        // "Le Guin, Ursula" gives "Le Guin". Without a comma, the last word is used, so "Ursula Le
        // Guin" gives "Guin".
        val authorToken = if (rawAuthor.contains(",")) {
            rawAuthor.split(",").firstOrNull { it.isNotEmpty() }.orEmpty()
        } else TextUtils.splitWords(rawAuthor).lastOrNull().orEmpty()
        return firstSeg + "|" + TextUtils.keepWordTokens(TextUtils.toLowerRoot(authorToken))
    }

    /**
     * The rung list for a book, strongest first: uuid, then ISBNs after normalization and
     * dedupe, then the work key when it has an author token that isn't "unknown".
     */
    fun buildRungs(
        identifier: String,
        title: String,
        authors: List<String>,
        identifiers: List<BookIdentifier>,
    ): List<ProgressRung> = buildList {
        extractUuid(identifier)?.let { add(ProgressRung(RungKind.uuid, it)) }
        val seen = HashSet<String>()
        identifiers.forEach { ident ->
            if (ident.type.lowercase().startsWith("isbn")) {
                // seen.add is false for a repeat, so an ISBN-10 and ISBN-13 of the same book add
                // one rung.
                normalizeIsbn(ident.value)?.takeIf { seen.add(it) }?.let { add(ProgressRung(RungKind.isbn, it)) }
            }
        }
        // Work: the key needs an author token after the last '|' that isn't "unknown".
        val work = computeWorkKey(title, authors)
        val pipe = work.lastIndexOf('|')
        // Requires text after the pipe and a non-empty title part before it.
        val hasAuthor = pipe >= 0 && pipe + 1 < work.length && !work.startsWith("|")
        // An exact match against lowercase "unknown". Case is not folded here.
        val notUnknown = pipe >= 0 && !work.substring(pipe + 1).equals("unknown")
        if (hasAuthor && notUnknown) add(ProgressRung(RungKind.work, work))
    }

    /**
     * All rungs when [gated] is set, otherwise only the uuid rungs.
     */
    fun filterRungs(rungs: List<ProgressRung>, gated: Boolean): List<ProgressRung> =
        if (gated) rungs else rungs.filter { it.kind == RungKind.uuid }

    /**
     * Deterministic progress-record id — `sha256("calibre-reader-progress|bookId|readerType|rung key")`,
     * lowercase hex.
     */
    fun progressHash(bookId: Int, readerType: ReaderType, rung: ProgressRung): String {
        // Changing the prefix, enum names or key format changes every id, so stored records stop
        // matching.
        val input = "calibre-reader-progress|$bookId|${readerType.name}|${rung.toKey()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
