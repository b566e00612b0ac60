package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/** Checks a new password against every [PasswordRule] at once. */
object PasswordValidator {

    /** The rules the password does not meet yet. */
    fun unmetRules(password: String): List<PasswordRule> {
        // Counts code points, so an emoji outside the basic plane counts once toward the length.
        val byCodePoint = password.codePoints().toArray()
        val missing = mutableListOf<PasswordRule>()
        // Unmet rules are listed in declaration order. An empty password misses all four.
        if (byCodePoint.size < 6) missing.add(PasswordRule.length)
        if (byCodePoint.none(Character::isDigit)) missing.add(PasswordRule.number)
        if (byCodePoint.none(Character::isUpperCase)) missing.add(PasswordRule.capital)
        // Met by any code point that is not a letter or digit, including a space.
        if (byCodePoint.all(Character::isLetterOrDigit)) missing.add(PasswordRule.special)
        return missing
    }

    /** True when the password meets every rule and was typed the same twice. */
    fun matches(password: String, repeat: String): Boolean =
        unmetRules(password).isEmpty() && password == repeat

    fun sameTwiceMessage(): String = Localizer.localize("Typed the same twice")

    /**
     * rule is the text shown for the rule, such as PasswordRule.describe.
     */
    fun formatStatus(rule: String, met: Boolean): String =
        if (met) Localizer.localize("%1\$@: yes", rule) else Localizer.localize("%1\$@: not yet", rule)
}
