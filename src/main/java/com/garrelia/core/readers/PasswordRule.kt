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
            length -> Localizer.get("6 characters or more")
            number -> Localizer.get("A number")
            capital -> Localizer.get("A capital letter")
            // Any character that is not a letter or digit counts.
            special -> Localizer.get("A special character, such as ! ? # or a space")
        }
}
