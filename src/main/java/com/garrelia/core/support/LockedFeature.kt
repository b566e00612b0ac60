package com.garrelia.core.support

import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersRules

/**
 * Every limit of the free app, with the sentence that describes it.
 *
 * The theme counts are split out of nine: as many of the reader's own themes as the rules
 * allow, and the rest from the app's themes.
 */
enum class LockedFeature {
    themes,
    customThemes,
    pictures,
    darkLooks,
    onlineLibraries,
    deviceLibraries,
    closedLibrary,
    /**
     * A limit without a number.
     */
    deviceBooks,
    /**
     * The semicolon ends the constant list so the members below can follow.
     */
    ;

    /** The sentence that describes this limit. */
    fun message(rules: ReadersRules = ReadersRules()): String = when (this) {
        themes -> {
            val own = rules.freeOwnThemes
            // One own theme gets a sentence that spells out eight, which is 9 − 1. Other counts
            // fill %1$@ with 9 − own and %2$@ with own, so 3 gives six and three.
            if (own == 1) Localizer.localize(
                "Without supporting, eight of the app\u2019s themes and one of your own can be chosen.",
            )
            else Localizer.localize(
                "Without supporting, %1\$@ of the app\u2019s themes and %2\$@ of your own can be chosen.",
                9 - own, own,
            )
        }
        customThemes -> {
            val own = rules.freeOwnThemes
            // A single own theme gets its own singular sentence. Every other count goes into the
            // placeholder.
            if (own == 1) Localizer.localize("Without supporting, one theme of your own can be made.")
            else Localizer.localize("Without supporting, %1\$@ themes of your own can be made.", own)
        }
        pictures ->
            Localizer.localize("A picture behind the words comes with supporting the app.")
        darkLooks ->
            Localizer.localize("A theme\u2019s own dark look comes with supporting the app.")
        onlineLibraries -> {
            val online = rules.freeOnlineLibraries
            // A count of two is written out in words. Any other count fills %1$@.
            if (online == 2) Localizer.localize("Without supporting, two online libraries can be added (servers, clouds and shares together).")
            else Localizer.localize("Without supporting, %1\$@ online libraries can be added (servers, clouds and shares together).", online)
        }
        deviceLibraries -> {
            val device = rules.freeDeviceLibraries
            // Same pattern as online libraries: two in words, other counts through the
            // placeholder.
            if (device == 2) Localizer.localize("Without supporting, two libraries can be kept on this device.")
            else Localizer.localize("Without supporting, %1\$@ libraries can be kept on this device.", device)
        }
        // Reads no number from the rules. The free library count is only referred to in words.
        closedLibrary -> Localizer.localize(
            "This library is closed: Calibre Reader is locked again, and the year it kept " +
                "everything is over. Without supporting, only the first libraries in your list open " +
                "(as many as the free app allows). Unlock it again to open them all.",
        )
        deviceBooks ->
            Localizer.localize("Sending books to your other devices comes with supporting the app.")
    }

    /** The message followed by the note that supporting lifts every limit. */
    fun alert(rules: ReadersRules = ReadersRules()): String =
        message(rules) + " " +
            Localizer.localize("Supporting the app lifts every limit.")
}
