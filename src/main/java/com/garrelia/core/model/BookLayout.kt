/*
 * Two selectable layouts, each carrying its user-facing label.
 */
package com.garrelia.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class BookLayout(val displayName: String) {
    grid("Covers"),
    list("List")
}
