/*
 * Pairs a copy target with a name; availability and accepting copies both default to true.
 */
package com.garrelia.core.export

data class CopyDestination(
    val target: CopyTarget,
    val name: String,
    val note: String? = null,
    val isAvailable: Boolean = true,
    val takesCopies: Boolean = true,
)
