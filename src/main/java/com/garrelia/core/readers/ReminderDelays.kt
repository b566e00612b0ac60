package com.garrelia.core.readers

/**
 * The delays on offer, in hours, from shortest to longest after the `null`
 * choice, which means never.
 */
object ReminderDelays {
    /**
     * Hours 1, 24, 72 and 168 match the named labels; any other value falls back to "In N Hours".
     */
    val options: List<Int?> = listOf(null, 1, 24, 72, 168)

    /** The menu wording of one option. */
    fun label(hours: Int?): String = when (hours) {
        null -> "Never"
        1 -> "In an Hour"
        24 -> "In a Day"
        72 -> "In Three Days"
        168 -> "In a Week"
        else -> "In $hours Hours"
    }
}
