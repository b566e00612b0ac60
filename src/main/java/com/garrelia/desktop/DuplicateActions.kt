package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.DuplicateFinder
import com.garrelia.core.store.DuplicateGroup
import com.garrelia.core.store.DuplicateMatch

/** Groups the recent books and the non-local library books of [state] into duplicate groups by [match]. */
fun selectableEntries(
    state: AppState,
    match: DuplicateMatch,
    showHiddenCopies: Boolean,
): List<DuplicateGroup> = DuplicateFinder.groupDuplicates(
    state.recentBooks + state.allBooks.filter { !it.isLocal },
    mode = match,
    allGroups = showHiddenCopies,
    exclude = state.preferences.ignoredDuplicates.toSet(),
    ignored = state.preferences.hiddenDuplicateCopies.toSet(),
)

/**
 * This counts stored group keys. The add functions keep them distinct, and clearAll resets the
 * count to zero.
 */
val AppState.ignoredPageCount: Int get() = preferences.ignoredDuplicates.size
val AppState.hiddenBooksCount: Int get() = preferences.hiddenDuplicateCopies.size

/** Adds the group's key to the ignored duplicates unless it is already there. */
fun ignoreGroup(state: AppState, group: DuplicateGroup) {
    // These are lists, so the check stops the same key from being stored twice.
    if (group.id !in state.preferences.ignoredDuplicates) {
        state.updatePreferences { it.withIgnoredGroup(group) }
    }
    // The revision is bumped even when the key was already present.
    state.bumpRevision()
}

/** Adds the book's key to the hidden duplicate copies unless it is already there. */
fun addBook(state: AppState, record: BookRecord) {
    // The same duplicate guard as ignoreGroup, applied to the hidden copy keys.
    if (record.key !in state.preferences.hiddenDuplicateCopies) {
        state.updatePreferences { it.withBook(record) }
    }
    state.bumpRevision()
}

/** Clears both the ignored groups and the hidden copies. */
fun clearAll(state: AppState) {
    // Only the two key lists are emptied. The match mode and the show-hidden setting are kept.
    state.updatePreferences { it.cleared() }
    state.bumpRevision()
}

/** Stores the chosen duplicate match mode in the preferences. */
fun setMatch(state: AppState, match: DuplicateMatch) {
    state.updatePreferences { it.withMatch(match) }
}

/** Stores whether hidden copies are shown in the preferences. */
fun setShowHidden(state: AppState, value: Boolean) {
    state.updatePreferences { it.withShowHidden(value) }
}

private fun DesktopPreferences.withIgnoredGroup(group: DuplicateGroup) =
    copy(ignoredDuplicates = ignoredDuplicates + group.id)

private fun DesktopPreferences.withBook(record: BookRecord) =
    copy(hiddenDuplicateCopies = hiddenDuplicateCopies + record.key)

private fun DesktopPreferences.cleared() =
    copy(ignoredDuplicates = emptyList(), hiddenDuplicateCopies = emptyList())

/**
 * Only match.key is stored, not the match value itself.
 */
private fun DesktopPreferences.withMatch(match: DuplicateMatch) = copy(duplicateRule = match.key)

private fun DesktopPreferences.withShowHidden(value: Boolean) =
    copy(duplicatesAcrossLibraries = value)
