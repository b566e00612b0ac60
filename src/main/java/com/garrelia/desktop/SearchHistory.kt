package com.garrelia.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** App-wide observable list whose entries are lists of strings. */
object SearchHistory {
    /**
     * A snapshot state list, so readers in composition recompose on change.
     */
    val entries = mutableStateListOf<List<String>>()
}
