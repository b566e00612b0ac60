package com.garrelia.core.reader

import kotlinx.serialization.Serializable

/**
 * Cover options when device is folded
 */
@Serializable
enum class WhenFolded(private val displayName: String) {
    /**
     * kotlinx.serialization stores the case names, not displayName, so renaming a case changes the
     * saved value.
     */
    reader("Keep Reading"),

    cover("Show the Cover")
}
