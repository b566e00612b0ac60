package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/**
 * Returns a localized reminder to connect once to stay unlocked, worded for a computer when
 * isLimitedDesktop is true and for a device otherwise.
 */
object UnlockMessages {
    fun getUnlockMessage(isLimitedDesktop: Boolean): String {
        return if (isLimitedDesktop) {
            Localizer.localize("Connect to the internet once to keep Calibre Reader unlocked on this computer.")
        } else {
            Localizer.localize("Connect to the internet once to keep Calibre Reader unlocked on this device.")
        }
    }
}
