package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/** One requirement on a password. */
enum class PasswordRule {
    length,
    number,
    capital,
    special,
    ;

    /** The requirement, in words the reader sees. */
    val describe: String
        get() = when (this) {
            // The 6 here must stay in step with the length check in PasswordValidator.
            length -> Localizer.localize("6 characters or more")
            number -> Localizer.localize("A number")
            capital -> Localizer.localize("A capital letter")
            // Any character that is not a letter or digit counts.
            special -> Localizer.localize("A special character, such as ! ? # or a space")
        }
}
