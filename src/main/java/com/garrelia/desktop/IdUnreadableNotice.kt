package com.garrelia.desktop

import com.garrelia.core.localization.Localizer.localize as t

/**
 * The notice shown when this computer's ID cannot be read.
 */
object IdUnreadableNotice {
    /**
     * The localized notice text.
     */
    val message: String
        get() =
            t(
                "Calibre Reader could not read this computer's ID just now, so your " +
                    "sign-in and a code's unlock are set aside until it can. Nothing has " +
                    "been removed: they come back the next time Calibre Reader opens and " +
                    "can read it.",
            )
}
