package com.garrelia.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Two process-wide observable lists of entries, shared by the UI. */
private val queued: SnapshotStateList<SelectionEntry> = mutableStateListOf()
private val selected: SnapshotStateList<SelectionEntry> = mutableStateListOf()

/**
 * Returns the shared list itself, not a copy, so caller edits change what every observer sees.
 */
fun selectedEntries(): SnapshotStateList<SelectionEntry> = selected

fun hasQueuedEntries(): Boolean = queued.isNotEmpty()

fun queuedEntries(): SnapshotStateList<SelectionEntry> = queued
