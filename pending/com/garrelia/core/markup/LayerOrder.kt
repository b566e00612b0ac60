package com.garrelia.core.markup

/**
 * Layers with the same z keep their index order, since the sort is stable.
 */
object LayerOrder {
    data class Placed(
        val z: Double,
        val order: Int,
        val item: Item,
    )

    /** Layer indices from the highest z-index down; a layer without one ranks by its own index. */
    fun zOrderedIndices(layers: List<PageLayer>): List<Int> =
        layers.indices.sortedByDescending { index -> layers[index].zIndex ?: index.toDouble() }
}
