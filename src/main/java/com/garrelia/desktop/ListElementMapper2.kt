package com.garrelia.desktop

// Maps a list index to the transformed element at that index.
class ListElementMapper2<T: Any?, R: Any?>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    /**
     * The index must lie within 0 until items.size, or items[index] throws.
     */
    fun mapElement(index: Int): R = transform(items[index])

    override fun invoke(index: Int): R = mapElement(index)
}
