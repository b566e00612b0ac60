/*
 * Optional category, shelf and series-index values, each defaulting to null.
 */
package com.garrelia.core.export

data class CopyPlacement(
    val category: String? = null,
    val deviceShelf: String? = null,
    val serverShelf: Int? = null,
    val seriesIndex: Double? = null,
)
