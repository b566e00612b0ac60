package com.garrelia.core.archive

import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.BookVersionMatcher
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.ClippingsParser

/**
 * What can be done with an imported file, and the labels shown for it.
 */
object ImportActions {
    enum class Option {
        /** Added to the library as a new book. */
        addToLibrary,

        /** Another format of a book already in the library. */
        addAsFormat,

        /** Fonts to install. */
        installFonts,

        /** Themes to open. */
        openThemes,

        /** Notes to bring in. */
        openNotes,

        /** Tracks added as a new audiobook. */
        addAsAudiobook,

        /** Tracks added to a book already in the library. */
        addTracksToBook,

        /** Tracks added as a new album. */
        addAsAlbum,

        /** Subtitles added to a film. */
        addSubtitles,
    }

    /**
     * The options offered for one action of an import.
     */
    fun actionsFor(action: ImportUse.Action): List<Option> = when (action) {
        // A book inside an archive can only be added as a format.
        is ImportUse.Action.Book -> if (action.inArchive == null)
            listOf(Option.addToLibrary, Option.addAsFormat)
        else listOf(Option.addAsFormat)

        is ImportUse.Action.Books,
        ImportUse.Action.WholeBook,
        ImportUse.Action.CalibreLibrary -> listOf(Option.addToLibrary)

        is ImportUse.Action.Audiobook -> listOf(
            Option.addAsAudiobook,
            Option.addAsAlbum,
            Option.addTracksToBook,
            Option.addToLibrary,
        )

        is ImportUse.Action.BookWithRecording -> listOf(
            Option.addToLibrary,
            Option.addTracksToBook,
            Option.addAsAudiobook,
        )

        is ImportUse.Action.Fonts -> listOf(Option.installFonts)
        is ImportUse.Action.Themes -> listOf(Option.openThemes)
        ImportUse.Action.Notes -> listOf(Option.openNotes)
        ImportUse.Action.Subtitles -> listOf(Option.addSubtitles)

        // Nothing can be done with it.
        ImportUse.Action.Picture -> emptyList()
    }

    /**
     * Like [actionsFor], but a book with its recording is not offered as a new
     * book when the same import also holds the whole book.
     */
    fun actionsForSelection(
        action: ImportUse.Action,
        actions: List<ImportUse.Action>,
    ): List<Option> = when {
        // The whole book already offers addToLibrary, so the book-with-recording entry drops it to
        // avoid offering the same addition twice.
        action is ImportUse.Action.BookWithRecording &&
            actions.contains(ImportUse.Action.WholeBook) ->
            actionsFor(action).filter { it != Option.addToLibrary }
        else -> actionsFor(action)
    }

    fun isSelectable(importUse: ImportUse?): Boolean =
        importUse != null && importUse.actions.isNotEmpty() &&
            // Not selectable when one of its actions is a book outside an archive.
            !importUse.actions.contains(ImportUse.Action.Book(null))

    /**
     * One step a reader can take on an imported file.
     */
    sealed interface Step {
        data class StepIn(
            val step: Option,
            val action: ImportUse.Action,
            /** Index of the library this step is for, or null when it is not tied to one. */
            val library: Int?,
        ) : Step

        /** Add the file to the library with the given index. */
        data class AddToLibrary(
            val library: Int,
        ) : Step

        data object Upload : Step

        data object Share : Step

        data object Rename : Step

        data object Delete : Step
    }

    /**
     * Every step offered for an import, in display order: the action steps
     * (one per library for options that add to a library), the library steps
     * when no action adds to the library, upload when requested, then share,
     * rename and delete.
     */
    fun stepsFor(
        importUse: ImportUse?,
        count: Int,
        includeUpload: Boolean,
    ): List<Step> {
        val actions = importUse?.actions ?: emptyList()
        // A count of zero or less still yields the single index 0, so per-library options get one
        // step each. A count of 3 gives indices 0, 1 and 2.
        val indices = 0 until maxOf(count, 1)
        val steps = mutableListOf<Step>()
        actions.forEach { action ->
            actionsForSelection(action, actions).forEach { option ->
                when (option) {
                    // These options get one step per library.
                    Option.addToLibrary, Option.addAsAudiobook ->
                        indices.forEach { steps += Step.StepIn(option, action, it) }
                    else -> steps += Step.StepIn(option, action, null)
                }
            }
        }
        // Plain library steps only when no action already offers adding to the library.
        if (actions.none { actionsFor(it).contains(Option.addToLibrary) })
            // This checks actionsFor, not actionsForSelection, so a book with its recording still
            // counts as adding to the library even when its addToLibrary option was filtered out.
            // In that case no plain library steps are added.
            indices.forEach { steps += Step.AddToLibrary(it) }
        if (includeUpload) steps += Step.Upload
        // Share, Rename and Delete always come last, in that order, even for a null import.
        return steps + listOf(Step.Share, Step.Rename, Step.Delete)
    }

    /**
     * The title shown for a step. A library's name is added only when there
     * are several libraries.
     */
    fun stepLabel(step: Step, libraryTitles: List<String>, canUpload: Boolean): String = when (step) {
        is Step.StepIn -> step.library.listItemAt(libraryTitles)?.let { library ->
            Localizer.localize("%1\$@ (%2\$@)", actionLabel(step.step, step.action), library)
        } ?: actionLabel(step.step, step.action)
        is Step.AddToLibrary -> step.library.listItemAt(libraryTitles)
            ?.let { Localizer.localize("Add to “%1\$@”", it) }
            ?: Localizer.localize("Add to Local Library")
        Step.Upload -> if (canUpload) Localizer.localize("Upload to calibre") else Localizer.localize("Upload to calibre-web")
        Step.Share -> Localizer.localize("Share…")
        Step.Rename -> Localizer.localize("Rename…")
        Step.Delete -> Localizer.localize("Delete")
    }

    /**
     * The title of an option for the given action.
     */
    fun actionLabel(option: Option, action: ImportUse.Action): String = when {
        // Order matters here: the specific action checks must come before the generic fallbacks at
        // the bottom. A single book must also be checked before the plural Books case.
        option == Option.addToLibrary && (action as? ImportUse.Action.Books)?.let { it.count == 1 } == true ->
            Localizer.localize("Add the Book to the Library")
        option == Option.addToLibrary && action is ImportUse.Action.Books ->
            Localizer.localize("Add Its %1\$@ Books to the Library", action.count)
        option == Option.addToLibrary && action == ImportUse.Action.WholeBook ->
            Localizer.localize("Add the Whole Book to the Library")
        option == Option.addToLibrary && action == ImportUse.Action.CalibreLibrary ->
            Localizer.localize("Add the calibre Library’s Books")
        option == Option.addToLibrary && action is ImportUse.Action.Audiobook ->
            Localizer.localize("Add as Music…")
        option == Option.addToLibrary && action is ImportUse.Action.BookWithRecording ->
            Localizer.localize("Add as a Book with Its Recording (%1\$@ Tracks)", action.tracks)
        option == Option.addAsAudiobook && action is ImportUse.Action.BookWithRecording ->
            Localizer.localize("Add the Recording as a New Audiobook")
        option == Option.addTracksToBook && action is ImportUse.Action.BookWithRecording ->
            Localizer.localize("Add the Recording to a Book You Have…")
        option == Option.addAsAudiobook && action is ImportUse.Action.Audiobook -> when {
            action.tracks == 1 -> Localizer.localize("Add as a New Audiobook")
            else -> Localizer.localize("Add as a New Audiobook (%1\$@ Tracks)", action.tracks)
        }
        // This is the fallback for addAsAudiobook on any action not matched above.
        option == Option.addAsAudiobook ->
            Localizer.localize("Add as a New Audiobook")
        option == Option.addAsAlbum && action is ImportUse.Action.Audiobook -> when {
            action.tracks == 1 -> Localizer.localize("Add as a New Album")
            else -> Localizer.localize("Add as a New Album (%1\$@ Tracks)", action.tracks)
        }
        option == Option.addAsAlbum -> Localizer.localize("Add as a New Album")
        option == Option.addTracksToBook -> Localizer.localize("Add to a Book You Have…")
        // This is the fallback for addToLibrary on any other action, such as a single book.
        option == Option.addToLibrary -> Localizer.localize("Add as a New Book")
        option == Option.addAsFormat ->
            Localizer.localize("Add as a Format of a Book…")
        option == Option.installFonts && action is ImportUse.Action.Fonts -> when {
            action.count == 1 -> Localizer.localize("Install the Font")
            else -> Localizer.localize("Install Its %1\$@ Fonts", action.count)
        }
        option == Option.installFonts -> Localizer.localize("Install the Fonts")
        option == Option.openThemes && action is ImportUse.Action.Themes -> when {
            action.count == 1 -> Localizer.localize("Open the Theme…")
            else -> Localizer.localize("Open Its %1\$@ Themes…", action.count)
        }
        option == Option.openThemes -> Localizer.localize("Open the Themes…")
        option == Option.openNotes -> Localizer.localize("Bring In the Notes…")
        else -> Localizer.localize("Add as Subtitles to a Film…")
    }

    /**
     * Whether [title] names the same book as [version], once underscores in
     * [version] are spaces and its volume suffix is stripped.
     */
    fun titleMatches(title: String, version: String): Boolean {
        // Underscores become spaces before the volume suffix is stripped, so the stripping sees
        // the spaced form.
        val stripped = BookVersionMatcher.stripVolumeSuffix(
            version.replace('_', ' ')
        )
        // Both sides are lowercased for the substring test, and it applies only to titles of at
        // least 4 characters. Without that limit, a short title such as "It" would match almost
        // any version.
        return ClippingsParser.titlesMatch(title, stripped) ||
            (stripped.lowercase().contains(title.lowercase()) && title.length >= 4) ||
            titleWordsMatch(stripped, title)
    }

    /**
     * Word-by-word comparison: either the words of [theName] before a colon
     * (at least two, and fewer than all of its words) start [addressed], or
     * both titles share a leading run of at least four words that covers all
     * but at most one word of the shorter title.
     */
    private fun titleWordsMatch(addressed: String, theName: String): Boolean {
        val theirWords = splitWords(addressed)
        val ourWords = splitWords(theName)
        val headWords = splitWords(theName.substringBefore(':'))
        // Without a colon, substringBefore returns the whole title, so the two word counts are
        // equal and this rule is skipped. It also needs at least two head words. "The Hobbit:
        // There and Back" gives the head ["the", "hobbit"], which matches "the hobbit
        // illustrated".
        if (headWords.size >= 2 && headWords.size < ourWords.size &&
            theirWords.size >= headWords.size &&
            theirWords.subList(0, headWords.size) == headWords
        ) return true
        // zip stops at the shorter list, so only the common prefix is counted. A 5-word and a
        // 6-word title sharing their first 5 words give shared 5, which is at least 4 and at least
        // 5 − 1, so they match. Titles of 6 and 7 words sharing 4 words do not match, since 4 < 5.
        val shared = theirWords.zip(ourWords).takeWhile { it.first == it.second }.size
        return shared >= 4 && shared >= minOf(theirWords.size, ourWords.size) - 1
    }

    /**
     * Drops books whose key was already seen, then returns the ones whose
     * title matches [gift] together with all the distinct books.
     */
    fun partitionByTitle(gift: String, books: List<BookRecord>): Pair<List<BookRecord>, List<BookRecord>> {
        val seen = HashSet<Any?>()
        // HashSet.add returns false for a key already present, so only the first book per key
        // stays, in the original order. A null key is treated like any other key.
        val distinct = books.filter { seen.add(it.key) }
        // The gift string is passed as the version, so it is the side whose underscores and volume
        // suffix are handled. Each book title is passed as the title.
        val matching = distinct.filter { titleMatches(it.title, gift) }
        return matching to distinct
    }

    /**
     * Any run of characters that are not letters or digits splits the title, and empty pieces from
     * leading or trailing separators are dropped. "Dune: Part 2" gives ["dune", "part", "2"], and
     * "don't" gives ["don", "t"].
     */
    private fun splitWords(title: String): List<String> =
        title.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    // The library name at this index, only when there is more than one library.
    private fun Int?.listItemAt(labels: List<String>): String? =
        if (this == null || labels.size <= 1) null else labels.getOrNull(this)
}
