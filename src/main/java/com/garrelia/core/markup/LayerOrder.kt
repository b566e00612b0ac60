package com.garrelia.core.markup

/**
 * Layers with the same z keep their index order, since the sort is stable.
 */
object LayerOrder {
    data class Placed(
        val z: Double,
        val order: Int,
        val item: Mark,
    )

    /** Layer indices from the highest z-index down; a layer without one ranks by its own index. */
    fun zOrderedIndices(layers: List<Mark>): List<Int> =
        layers.indices.sortedByDescending { index -> layers[index].z ?: index.toDouble() }
}
