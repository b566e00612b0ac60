package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap

/** Access-ordered image cache that keeps at most 300 entries. */
class ImageCache :
    LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
    /**
     * Access-ordered, so the least recently read entry goes once size passes 300.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean {
        return size > 300
    }
}
