package com.garrelia.core

import java.util.regex.Pattern

/**
 * Builds [Pattern]s with Unicode character classes and, for case-insensitive matching,
 * Unicode case folding.
 *
 * Each flag is probed once by compiling a test pattern with it; a flag the platform
 * rejects is replaced by 0.
 */
object RegexFactory {
    /**
     * Any Throwable from the probe counts as rejection, so an unsupported flag becomes 0 and
     * compile never fails because of it.
     */
    private fun probeFlag(flag: Int): Int = try {
        Pattern.compile("\\w", flag)
        flag
    } catch (e: Throwable) {
        0
    }

    val unicodeCharClassFlag: Int by lazy { probeFlag(Pattern.UNICODE_CHARACTER_CLASS) }

    private val unicodeCaseFlag: Int by lazy { probeFlag(Pattern.UNICODE_CASE) }

    /** Compiles [pattern] with Unicode character classes, optionally case-insensitive with Unicode case folding. */
    fun compile(pattern: String, caseInsensitive: Boolean = false): Pattern {
        val flags = unicodeCharClassFlag or
            // The case-folding flag is only added alongside CASE_INSENSITIVE.
            if (caseInsensitive) (Pattern.CASE_INSENSITIVE or unicodeCaseFlag) else 0
        return Pattern.compile(pattern, flags)
    }

    fun toRegex(pattern: String, caseInsensitive: Boolean = false): Regex =
        compile(pattern, caseInsensitive).toRegex()
}
