package com.garrelia.core.reader

/// Which section the reader is showing.
public enum class ReaderSection {
    /**
     * Declaration order fixes each ordinal, so reordering these changes their ordinal values.
     */
    opening,
    link,
    voice,
    reader,
    turner,
}
