/*
 * Builds the user-facing strings for book actions: export and share progress and results, delete
 * confirmations, duplicate comparison and merge, copying to another library, and compact detail
 * lines. Each function picks a phrasing from counts and book fields, then passes it with its
 * arguments to Localizer.localize. The object keeps no state of its own. Long lists are cut short:
 * the first 8 names for export, and the first 6 titles for deletion with a count of the rest.
 * duplicateMessage builds on formatsOnlyElsewhere, and detailsLine builds on fileListSummary.
 */
package com.garrelia.core.export

import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.DuplicateGroup
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Testi localizzati per le azioni sui libri: export, conferme di cancellazione,
 * fusione dei duplicati, riepiloghi.
 */
object BookMessages {

    /**
     * A single book is named by its quoted title; any other count, zero included, becomes a
     * "books" phrase, which is then placed into either the share or the save wording depending on
     * exporting.
     */
    fun preparingMessage(books: List<BookRecord>, exporting: Boolean): String {
        val subject = if (books.size == 1) "“${books[0].title}”" else Localizer.localize("%1\$@ books", books.size)
        return if (exporting) Localizer.localize("Preparing %1\$@ to share", subject)
        else Localizer.localize("Preparing %1\$@ to save", subject)
    }

    /** Riepilogo finale dell'export: esportati, non esportati, prime voci. */
    fun exportResultSummary(total: Int, skipped: List<String>, exported: Boolean): String? {
        val lines = mutableListOf<String>()
        if (exported) {
            // The exported line is added only when exported is true; a total of exactly 1 gets the
            // bare "Exported." wording.
            if (total == 1) lines += Localizer.localize("Exported.") else lines += Localizer.localize("%1\$@ files exported.", total)
        }
        if (skipped.isNotEmpty()) {
            lines += Localizer.localize("Not exported:")
            // Only the first 8 skipped names are listed; for example, 11 skipped gives 8 names
            // followed by "… and 3 more."
            lines += skipped.take(8)
            if (skipped.size > 8) {
                lines += Localizer.localize("… and %1\$@ more.", skipped.size - 8)
            }
        }
        // Returns null instead of an empty string when nothing was exported and nothing was
        // skipped.
        return lines.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    /** Messaggio di errore quando l'export non produce *nessun* file. */
    fun nothingExportedMessage(reasons: List<String>, exporting: Boolean): String {
        val head = if (exporting) Localizer.localize("Nothing could be shared.") else Localizer.localize("Nothing could be exported.")
        // The heading always comes first; reasons are capped at 8, with no count of the ones left
        // out.
        return (listOf(head) + reasons.take(8)).joinToString("\n")
    }

    /** Somma le dimensioni dei file dei formati scelti per ogni libro. */
    fun totalSizeOfMatchingFiles(items: List<Pair<BookRecord, List<String>>>): Long =
        items.sumOf { (book, formats) ->
            book.files.filter { it.formatName in formats }.sumOf { it.sizeBytes ?: 0L }
        }

    /**
     * Only a count of exactly 1 names the title; every other count, zero included, uses the plural
     * wording.
     */
    fun deleteConfirmation(books: List<BookRecord>): String =
        if (books.size == 1) Localizer.localize("Delete “%1\$@”?", books[0].title)
        else Localizer.localize("Delete %1\$@ books?", books.size)

    /** Riga di dettaglio della conferma delete, con la distinzione locale/server. */
    fun deletionDetails(chosen: List<BookRecord>, deletable: List<BookRecord>): String {
        val lines = mutableListOf<String>()
        // The title list appears only when more than one book is deletable; for example, 9
        // deletable books show 6 titles plus " and 3 more".
        if (deletable.size > 1) {
            val shown = deletable.take(6).joinToString(", ") { it.title }
            val extra = if (deletable.size > 6) Localizer.localize(" and %1\$@ more", deletable.size - 6) else ""
            lines.add("$shown$extra")
        }
        // Books are split by isLocal, and every non-local deletable book is counted as a server
        // book.
        val fromDevice = deletable.count { it.isLocal }
        val fromServers = deletable.size - fromDevice
        lines.add(
            when {
                // Both kinds present gives the mixed sentence with both counts; only server books
                // gives the server wording; otherwise, including an empty deletable list, the
                // device wording is used.
                fromDevice > 0 && fromServers > 0 -> Localizer.localize("%1\$@ from this device and %2\$@ from their servers, with all their formats. This cannot be undone.", fromDevice, fromServers)
                fromServers > 0 -> Localizer.localize("Deleted from their servers, with all their formats. This cannot be undone.")
                else -> Localizer.localize("Deleted from this device, with all their formats. This cannot be undone.")
            },
        )
        // The kept count is a plain size difference; for example, 5 chosen and 3 deletable gives
        // "2 of the chosen books … are left as they are."
        val kept = chosen.size - deletable.size
        if (kept > 0) {
            lines.add(
                if (kept == 1) Localizer.localize("1 of the chosen books cannot be deleted from here (a storage library's, or a server's that does not allow it) and is left as it is.")
                else Localizer.localize("%1\$@ of the chosen books cannot be deleted from here (a storage library's, or a server's that does not allow it) and are left as they are.", kept),
            )
        }
        // Lines are joined with newlines, and the sentence about where books are deleted from is
        // always present.
        return lines.joinToString("\n")
    }

    /** Titolo del bottone delete: conta solo quelli che verranno davvero cancellati. */
    fun deleteButtonTitle(chosenCount: Int, deletableCount: Int): String =
        if (deletableCount == chosenCount) Localizer.localize("Delete…") else Localizer.localize("Delete %1\$@ of Them…", deletableCount)

    /** Formati (in maiuscolo) di questa copia che la copia in libreria non ha. */
    fun formatsOnlyElsewhere(copy: BookRecord, existing: BookRecord): List<String> {
        // Both sides are uppercased, so "epub" in the library hides "EPUB" in the copy; repeated
        // formats within the copy itself are not removed.
        val existingFormats = existing.files.map { it.formatName.uppercase() }.toSet()
        return copy.files.map { it.formatName.uppercase() }.filter { it !in existingFormats }
    }

    /** Descrive la copia già in libreria e i formati che questa copia aggiunge. */
    fun duplicateMessage(copy: BookRecord, existing: BookRecord): String {
        // The existing formats are listed as stored, while the added ones arrive uppercased from
        // formatsOnlyElsewhere.
        val list = if (existing.files.isEmpty()) Localizer.localize("no files")
        else existing.files.joinToString(", ") { it.formatName }
        var message = Localizer.localize("The library has “%1\$@” by %2\$@, with %3\$@.", existing.title, existing.authorsText, list)
        val extra = formatsOnlyElsewhere(copy, existing)
        // The second sentence is appended only when the copy has at least one format the library
        // copy lacks.
        if (extra.isNotEmpty()) message += " " + Localizer.localize("This copy adds %1\$@.", extra.joinToString(", "))
        return message
    }

    /**
     * The zero check comes first, so 0 of 0 gives null rather than "All"; for example, 2 of 5
     * gives "2 of them are in it".
     */
    fun inLibraryStatus(membersInThis: Int, total: Int): String? = when {
        membersInThis == 0 -> null
        membersInThis == total -> Localizer.localize("All of them are in it")
        else -> Localizer.localize("%1\$@ of them are in it", membersInThis)
    }

    // ---- Card copia libri su altra libreria ----

    fun shelfPlacementMessage(count: Int, action: Int, name: String): String = when (action) {
        // An action of 0 selects the shelf wording; any other value falls through to the copy
        // wording.
        0 -> Localizer.localize("Putting %1\$@ books on a shelf in %2\$@", count, name)
        else -> Localizer.localize("Copying %1\$@ books to %2\$@", count, name)
    }

    /** Riepilogo del risultato della copia: copiati, già presenti, scaricati. */
    fun copyResultSummary(selectedCount: Int, copied: Int, skippedAlreadyPresent: Int, shelvedInSource: Int, downloadedToDevice: Boolean, downloadedReadyCount: Int): String {
        val lines = mutableListOf<String>()
        // The copy sentence is added only when something was selected, and the skipped clause only
        // when skippedAlreadyPresent is nonzero.
        if (selectedCount > 0) {
            lines.add(
                if (skippedAlreadyPresent > 0) Localizer.localize("%1\$@ of %2\$@ books copied; %3\$@ there already were skipped.", copied, selectedCount, skippedAlreadyPresent)
                else Localizer.localize("%1\$@ of %2\$@ books copied.", copied, selectedCount),
            )
        }
        if (shelvedInSource > 0) lines.add(Localizer.localize("In the library already: %1\$@ put on the shelf.", shelvedInSource))
        // The download count is shown whenever downloadedToDevice is true, even if
        // downloadedReadyCount is 0.
        if (downloadedToDevice) lines.add(Localizer.localize("%1\$@ downloaded to this device.", downloadedReadyCount))
        // Sentences are joined with spaces rather than newlines; with no lines at all, the fixed
        // "Nothing to do" text is returned.
        return if (lines.isEmpty()) Localizer.localize("Nothing to do: the books are in this library already.") else lines.joinToString(" ")
    }

    /** Titoli e autori distinti, nell'ordine in cui compaiono. */
    fun titlesAndAuthors(books: List<BookRecord>): Pair<List<String>, List<String>> {
        val titles = mutableListOf<String>()
        val authors = mutableListOf<String>()
        for (book in books) {
            // Titles are trimmed before the empty and duplicate checks; author strings are not
            // trimmed.
            val t = book.title.trim()
            if (t.isNotEmpty() && t !in titles) titles.add(t)

            // Authors are joined with " & ", so the same people listed in a different order count
            // as a separate entry.
            val a = book.authors.joinToString(" & ")
            if (a.isNotEmpty() && a !in authors) authors.add(a)
        }
        return titles to authors
    }

    /** Descrive cosa le altre copie aggiungono al libro dopo la merge. */
    fun newFileNames(keeper: BookRecord, candidates: List<BookRecord>): String {
        // newFileNames compares format names exactly as stored, unlike the case-insensitive
        // formatsOnlyElsewhere.
        val kept = keeper.files.map { it.formatName }.toSet()
        val added = mutableListOf<String>()
        for (candidate in candidates) {
            // The keeper is skipped by id, so its own record in candidates adds nothing; for
            // example, keeper EPUB with candidates EPUB+PDF and PDF+MOBI gives "PDF, MOBI".
            if (candidate.id == keeper.id) continue
            for (format in candidate.files.map { it.formatName }) {
                if (format !in kept && format !in added) added.add(format)
            }
        }
        // When no format is added, the fixed "none" text is returned instead of an empty string.
        return added.takeIf { it.isNotEmpty() }?.joinToString(", ")
            ?: Localizer.localize("none: it has them all")
    }

    /** Libri con la stessa origine (locale o no) e la stessa libreria dell'ancora. */
    fun matchingRecords(books: List<BookRecord>, anchor: BookRecord): List<BookRecord> =
        books.filter { it.isLocal == anchor.isLocal && it.libraryID == anchor.libraryID }

    /** Verbo del bottone di lettura, per il tipo di media (audiolibri compresi nei libri). */
    fun openButtonTitle(book: BookRecord): String = when (book.media?.kind?.takeIf { it != MediaKind2.audiobook }) {
        // takeIf turns audiobook into null, so audiobooks and books without media both reach the
        // else branch.
        MediaKind2.movie -> Localizer.localize("Open Movie")
        MediaKind2.series -> Localizer.localize("Open TV Show")
        MediaKind2.album -> Localizer.localize("Open Album")
        else -> Localizer.localize("Open Book")
    }

    /**
     * Uses the same audiobook-to-null mapping as openButtonTitle, so the two buttons always name
     * the same kind.
     */
    fun mergeButtonTitle(book: BookRecord): String = when (book.media?.kind?.takeIf { it != MediaKind2.audiobook }) {
        MediaKind2.movie -> Localizer.localize("Merge into Kept Movie…")
        MediaKind2.series -> Localizer.localize("Merge into Kept TV Show…")
        MediaKind2.album -> Localizer.localize("Merge into Kept Album…")
        else -> Localizer.localize("Merge into Kept Book…")
    }

    /**
     * Formats appear in stored order, and repeated names are kept.
     */
    fun fileListSummary(book: BookRecord): String =
        if (book.files.isEmpty()) Localizer.localize("no files")
        else book.files.joinToString(", ") { it.formatName }

    /**
     * Riga compatta di dettagli: formati · dimensione · editore · aggiunto · ID Calibre.
     */
    fun detailsLine(book: BookRecord, formatSize: (Long) -> String): String {
        // Files with unknown size are left out of the sum; if the total is 0, the size part is
        // dropped.
        val totalBytes = book.files.mapNotNull { it.sizeBytes }.sum()
        // updatedAt is read as epoch milliseconds and turned into a local date in the system
        // default zone, formatted in the medium localized style, and labelled "added".
        val added = book.updatedAt?.let {
            DateTimeFormatter
                .ofLocalizedDate(FormatStyle.MEDIUM)
                .format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate())
        }
        // Null parts are removed before joining, so " · " appears only between present parts; the
        // file summary is always first.
        return listOf(
            fileListSummary(book),
            if (totalBytes > 0) formatSize(totalBytes) else null,
            book.publisher,
            added?.let { Localizer.localize("added %1\$@", it) },
            book.calibreId?.let { "#$it" },
        ).filterNotNull().joinToString(" · ")
    }

    /** Testo dei gruppi e delle copie nascosti. */
    fun hiddenItemsSummary(hiddenGroups: Int, hiddenCopies: Int): String {
        val parts = mutableListOf<String>()
        if (hiddenGroups > 0) {
            // The plural suffix is passed as an argument; for example, 3 gives "3 Hidden Groups".
            val s = if (hiddenGroups == 1) "" else "s"
            parts.add(Localizer.localize("%1\$@ Hidden Group%2\$@", hiddenGroups, s))
        }
        if (hiddenCopies > 0) {
            parts.add(if (hiddenCopies == 1) Localizer.localize("1 Hidden Copy") else Localizer.localize("%1\$@ Hidden Copies", hiddenCopies))
        }
        // With both kinds present, they are joined with " and "; with both counts at zero, the
        // result is an empty string.
        return parts.joinToString(" and ")
    }

    /** Riepilogo dei candidati: «N gruppi · X copie extra». */
    fun groupSummary(groups: List<DuplicateGroup>): String {
        // Each group counts its size minus one as extras; for example, groups of 3 and 2 give "2
        // groups · 3 extra copies".
        val extras = groups.sumOf { it.books.size - 1 }
        val s = if (groups.size == 1) "" else "s"
        return Localizer.localize("%1\$@ group%2\$@ · %3\$@ extra copies", groups.size, s, extras)
    }
}
