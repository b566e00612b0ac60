package com.garrelia.core.readers

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord

/**
 * Decides whether a sent book is attached as one file or as a list of format
 * names the reader chooses from (e.g. a format made of several same-named files).
 */
object BookFileSelector {

    /** Preferred format order; formats not listed sort last. */
    private val formatRankOrder = listOf(
        BookFormat.epub,
        BookFormat.kepub,
        BookFormat.azw3,
        BookFormat.mobi,
        BookFormat.pdf,
        BookFormat.cbz,
        BookFormat.djvu,
        BookFormat.txt,
    )

    /**
     * A null libraryID gives an empty prefix, e.g. "|5".
     */
    fun recordKey(record: BookRecord): String = "${record.libraryID ?: ""}|${record.id}"

    /** Largest file size in bytes accepted for a direct loan. */
    fun maxFileSize(): Long = ReadersRules.current.largestDirectLoanMB * 1024L * 1024L

    /**
     * Example: "The Hobbit: There and Back" becomes "thehobbit".
     */
    fun normalizeTitle(title: String): String =
        title.substringBefore(':').substringBefore(" — ")
            .lowercase()
            .filter { it.isLetterOrDigit() }

    fun findRecordByTitle(title: String, records: List<BookRecord>): BookRecord? {
        val target = normalizeTitle(title)
        // An empty target would match every title that normalizes to empty.
        if (target.isEmpty()) return null
        return records.firstOrNull { normalizeTitle(it.title) == target }
    }

    fun findRecordForLoan(loan: ReadersLoan, records: List<BookRecord>): BookRecord? =
        records.firstOrNull { recordKey(it) == loan.key }
            ?: findRecordByTitle(loan.title, records)

    /**
     * A missing size counts as 0, so it always passes the cap.
     */
    fun selectBestFile(record: BookRecord): BookFile? {
        val maxSize = maxFileSize()
        return record.files
            .filter { !it.isCalibreHighlights && (it.sizeBytes ?: 0L) <= maxSize }
            .sortedBy { file ->
                file.format?.let { formatRankOrder.indexOf(it) }
                    ?.takeIf { it >= 0 } ?: formatRankOrder.size
            }
            .firstOrNull()
    }

    /**
     * One entry per format name (Calibre highlight files ignored), sized as the
     * sum of all files of that format, limited to [maxFileSize] when given and
     * sorted by preferred format, then by original order.
     */
    fun selectDeliverableFiles(
        record: BookRecord,
        maxFileSize: Long? = maxFileSize(),
    ): List<BookFile> {
        val rank = formatRankOrder
        val seen = mutableSetOf<String>()
        // seen.add is false for a repeated name, so the first file of each format name, ignoring
        // case, stands for the whole format.
        val deduped = record.files.filter { file ->
            !file.isCalibreHighlights && seen.add(file.formatName.uppercase())
        }.map { representative ->
            val same = record.files.filter {
                !it.isCalibreHighlights &&
                    it.formatName.equals(representative.formatName, ignoreCase = true)
            }
            if (same.size > 1) {
                // Example: files of 3 MB and 4 MB under one format name become one 7 MB entry, so
                // the format can fail the cap even when each file alone would pass.
                representative.copy(sizeBytes = same.sumOf { it.sizeBytes ?: 0L })
            } else {
                representative
            }
        }
        val withinCap = if (maxFileSize == null) {
            deduped
        } else {
            deduped.filter { (it.sizeBytes ?: 0L) <= maxFileSize }
        }
        // The index tie-breaker keeps record order among files of equal rank, including all
        // unlisted formats.
        return withinCap.withIndex().sortedWith(
            compareBy<IndexedValue<BookFile>>(
                { it.value.format?.let { f -> rank.indexOf(f).takeIf { i -> i >= 0 } } ?: rank.size },
                { it.index },
            ),
        ).map { it.value }
    }

    /** How many files of the record have this file's format name. */
    fun countSameNameFiles(file: BookFile, record: BookRecord): Int =
        record.files.count {
            !it.isCalibreHighlights && it.formatName.equals(file.formatName, ignoreCase = true)
        }

    /** Format names of [files] that are in [available], in file order. */
    fun intersectFileNames(available: Set<String>, files: List<BookFile>): List<String> =
        files.map { it.formatName }.filter { available.contains(it) }

    fun firstFileNameSet(files: List<BookFile>): Set<String> =
        files.firstOrNull()?.let { setOf(it.formatName) } ?: emptySet()

    /**
     * Resolve which files this send/loan attaches: the picked format names when
     * several are picked or a picked format has several files, otherwise one
     * file (given as its format name when [fileIds] is not empty).
     */
    fun resolveAttachment(
        record: BookRecord,
        fileNames: List<String>?,
        fileIds: List<SettingsTab>,
    ): BookSelection {
        val deliverable = selectDeliverableFiles(record)
        val names = fileNames.orEmpty()
        // Names that match no deliverable format, because they are absent or over the size cap,
        // are dropped without notice.
        val picked = names.mapNotNull { name ->
            deliverable.firstOrNull { it.formatName.equals(name, ignoreCase = true) }
        }
        val sharedMultiSample = picked.any { countSameNameFiles(it, record) > 1 }
        // Also true when nothing usable was picked and the top deliverable format has several
        // files.
        val singlePerFormat =
            sharedMultiSample ||
                (picked.isEmpty() && deliverable.firstOrNull()?.let { countSameNameFiles(it, record) > 1 } == true)

        if (picked.size > 1 || singlePerFormat) {
            // With nothing picked, only the top-ranked deliverable format is sent.
            val wholeNames = if (picked.isEmpty()) {
                deliverable.take(1).map { it.formatName }
            } else {
                picked.map { it.formatName }
            }
            return BookSelection.WholeFormats(wholeNames)
        }

        val file = picked.firstOrNull()
        val resolved = file?.let { f ->
            record.files.firstOrNull {
                !it.isCalibreHighlights && it.formatName.equals(f.formatName, ignoreCase = true)
            }
        } ?: selectBestFile(record)
        // OneFile may hold null when no file fits the size cap.
        return if (fileIds.isNotEmpty() && resolved != null) {
            BookSelection.WholeFormats(listOf(resolved.formatName))
        } else {
            BookSelection.OneFile(resolved)
        }
    }

    /**
     * Sizes above this exclude a file from selection; 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private const val MAX_FILE_SIZE_BYTES = 100L * 1024L * 1024L // 100 MB

    fun excludeFlagged(formats: List<BookFile>): List<BookFile>{
        return formats.filterNot{ it.isCalibreHighlights }
    }

    fun isLarge(format: BookFile): Boolean{
        // A missing size counts as zero, so files of unknown size are never excluded.
        return (format.sizeBytes ?: 0L) > MAX_FILE_SIZE_BYTES
    }

    fun pickPreferred(availableFormats: List<BookFile>): BookFile? {
        val candidates = excludeFlagged(availableFormats).filterNot { isLarge(it) }

        if (candidates.isEmpty()) return null

        return candidates.minBy { format ->
            val resolved = format.format
                ?: BookFormat.entries.firstOrNull {
                    it.name.equals(format.formatName, ignoreCase = true)
                }

            val index = resolved?.let { formatRankOrder.indexOf(it) } ?: -1

            // Unlisted or unrecognised formats rank after every listed one; minBy keeps the first
            // of equal ranks.
            if (index >= 0) index else formatRankOrder.size
        }
    }

    /** Loans with the given friend in an active status that weren't dismissed. */
    fun filterActiveLoans(
        loans: List<ReadersLoan>,
        friendId: Int,
        dismissed: Set<Int>,
    ): List<ReadersLoan> {
        val activeStatuses = setOf("requested", "offered", "accepted", "later", "linked")
        return loans.filter { loan ->
            loan.friend?.id == friendId &&
                loan.status in activeStatuses &&
                loan.id !in dismissed
        }
    }
}
