package com.garrelia.desktop

public class ListItemMapper<T, R>(
    private val mapper: (T) -> R,
    private val items: List<T>,
) : Function1<Int, R> {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    public override operator fun invoke(index: Int): R {
        return mapper(items[index])
    }
}
