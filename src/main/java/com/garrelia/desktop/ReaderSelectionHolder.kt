/*
 * Keeps one non-null ClubAction selection as a read-only property.
 */
package com.garrelia.desktop

class ReaderSelectionHolder(
    val selection: ClubAction,
)
