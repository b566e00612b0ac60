package com.garrelia.desktop

object TokenScanner {
    /**
     * Returns the exclusive end index of the token starting at [start] in [s].
     *
     * Token grammar:
     *   '('  … ')'  group of zero or more tokens
     *   '{'  … '}'  group of zero or more tokens
     *   'a'          prefix, followed by exactly one token
     *   any other    single character
     *
     * @param s     the source string
     * @param start index of the token's first character in [s]
     * @return exclusive end index of the token
     */
    fun findTokenEnd(
        s: String,
        start: Int,
    ): Int =
        when (s[start]) {
            '(' -> {
                var i = start + 1
                // Recursion skips nested groups and prefixes as one unit. Brackets must be
                // balanced, or indexing runs past the end and throws.
                while (s[i] != ')') i = findTokenEnd(s, i)
                // Example: "(ab)" from 0 ends at 4, since 'a' absorbs 'b'.
                i + 1
            }
            '{' -> {
                var i = start + 1
                while (s[i] != '}') i = findTokenEnd(s, i)
                i + 1
            }
            'a' -> findTokenEnd(s, start + 1)
            else -> start + 1
        }

    /**
     * Splits [s] into a list of its top-level token substrings.
     *
     * @param s a token string, e.g. `"eeAeeAe"`
     * @return list of token substrings, e.g. `["e","e","A","e","e","A","e"]`
     */
    fun splitTokens(s: String): List<String> {
        val result = mutableListOf<String>()
        var i = 0
        while (i < s.length) {
            // Only lowercase 'a' is a prefix, so "aA" is one token. A trailing 'a' throws.
            val end = findTokenEnd(s, i)
            result += s.substring(i, end)
            i = end
        }
        return result
    }

    /**
     * Matching is case-sensitive: 'Y' weighs 8.
     */
    private val EXTREME = hashSetOf('y', 'v', 'g')
    private val NARROW = hashSetOf('n', 'q')
    private val WIDE = hashSetOf('a', 'b', 'h', 'i', 'o', 's', 'u')

    /**
     * Returns the weight for a single character:
     *
     *   EXTREME: 'y', 'v', 'g'                       → 1
     *   NARROW:  'n', 'q'                            → 2
     *   WIDE:    'a', 'b', 'h', 'i', 'o', 's', 'u'   → 4
     *   any other character                          → 8
     */
    fun getCharWeight(char: Char): Int =
        when (char) {
            in EXTREME -> 1
            in NARROW -> 2
            in WIDE -> 4
            else -> 8
        }
}
