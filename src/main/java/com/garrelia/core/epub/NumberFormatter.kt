package com.garrelia.core.epub

import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Renders spreadsheet cell values with Excel number format codes.
 */
internal object NumberFormatter {

    /** Built-in number format ids and their format codes. */
    val builtinFormats: Map<Int, String> = mapOf(
        0 to "General",
        1 to "0",
        2 to "0.00",
        3 to "#,##0",
        4 to "#,##0.00",
        9 to "0%",
        10 to "0.00%",
        11 to "0.00E+00",
        12 to "# ?/?",
        13 to "# ??/??",
        14 to "m/d/yyyy",
        15 to "d-mmm-yy",
        16 to "d-mmm",
        17 to "mmm-yy",
        18 to "h:mm AM/PM",
        19 to "h:mm:ss AM/PM",
        20 to "h:mm",
        21 to "h:mm:ss",
        22 to "m/d/yyyy h:mm",
        37 to "#,##0 ;(#,##0)",
        38 to "#,##0 ;[Red](#,##0)",
        39 to "#,##0.00;(#,##0.00)",
        40 to "#,##0.00;[Red](#,##0.00)",
        45 to "mm:ss",
        46 to "[h]:mm:ss",
        47 to "mm:ss.0",
        48 to "##0.0E+0",
        49 to "@"
    )

    /** Format [value] with [format]. The value is returned unchanged if it
     *  isn't a finite number. */
    fun formatValue(value: String, format: String, use1904: Boolean): String {
        val number = value.trim().toDoubleOrNull() ?: return value
        if (number.isNaN() || number.isInfinite()) return value
        val sections = splitSections(format)
        val section: String
        val magnitude: Double
        val needsSign: Boolean
        when {
            // The second section applies to the magnitude with no added minus, because its own
            // text shows the sign, as the parentheses do in "#,##0;(#,##0)".
            number < 0 && sections.size >= 2 -> {
                section = sections[1]; magnitude = -number; needsSign = false
            }
            // Zero takes the third section only when at least three exist; otherwise it falls
            // through to the first.
            number == 0.0 && sections.size >= 3 -> {
                section = sections[2]; magnitude = number; needsSign = false
            }
            else -> {
                // This is the only branch that prepends a minus, and it is reached only when no
                // negative section exists.
                section = sections[0]; magnitude = number; needsSign = number < 0
            }
        }
        val stripped = removeLiterals(section)
        // General and text formats print the signed value, so a negative keeps its own minus even
        // when a second section was chosen.
        if (stripped.equals("General", ignoreCase = true) || stripped == "@") {
            return formatGeneral(number)
        }
        if (stripped.isBlank()) {
            // A literal-only section, e.g. `"-"`.
            val literal = extractLiteralText(section)
            return literal.ifEmpty { formatGeneral(number) }
        }
        return if (isDateFormat(stripped)) {
            // A serial outside the accepted range makes formatDate return null, and the value
            // prints as General.
            formatDate(magnitude, section, use1904) ?: formatGeneral(number)
        } else {
            formatNumber(magnitude, section, needsSign)
        }
    }

    /** Excel's `General` format: up to eleven significant digits with trailing
     *  zeros removed; values of 1E11 and above or below 1E-9 use scientific
     *  notation with an `E+NN` exponent. */
    fun formatGeneral(value: Double): String {
        if (value == 0.0) return "0"
        val absolute = kotlin.math.abs(value)
        if (absolute >= 1e11 || absolute < 1e-9) {
            // e.g. "1.23000E-08" → mantissa "1.23", exponent -8
            val sci = "%.5E".format(java.util.Locale.ROOT, value)
            val mantissa = sci.substringBefore('E').trimEnd('0').trimEnd('.')
            val exponent = sci.substringAfter('E').toInt()
            val sign = if (exponent < 0) "-" else "+"
            val magnitude = "%02d".format(kotlin.math.abs(exponent))
            return "${mantissa}E$sign$magnitude"
        }
        // BigDecimal(value) holds the exact binary value, so 0.1 is 0.1000000000000000055… and
        // rounds at 11 digits to "0.1". toPlainString keeps 100 as "100" where stripTrailingZeros
        // alone would print "1E+2".
        return java.math.BigDecimal(value)
            .round(java.math.MathContext(11, java.math.RoundingMode.HALF_UP))
            .stripTrailingZeros()
            .toPlainString()
    }

    /** Split a format code on unquoted `;`, respecting `"..."` and backslash
     *  escapes. */
    private fun splitSections(format: String): List<String> {
        val sections = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < format.length) {
            val char = format[index]
            when {
                char == '"' -> {
                    inQuotes = !inQuotes
                    current.append(char)
                }
                char == '\\' && index + 1 < format.length -> {
                    // The escaped character is copied along with its backslash, so `\;` does not
                    // split and `\"` does not toggle quoting.
                    current.append(char).append(format[index + 1]); index++
                }
                char == ';' && !inQuotes -> {
                    sections += current.toString(); current.setLength(0)
                }
                else -> current.append(char)
            }
            index++
        }
        // The last section is always added, so a trailing `;` yields an empty final section and an
        // empty format yields one empty section.
        sections += current.toString()
        return sections
    }

    /** Drop bracketed metadata (colours, currency, locale) and quoted literal
     *  text, keeping layout characters — used for classification only. */
    private fun removeLiterals(format: String): String {
        val result = StringBuilder()
        var index = 0
        while (index < format.length) {
            when (val char = format[index]) {
                '"' -> {
                    val end = format.indexOf('"', index + 1)
                    // The index lands on the closing quote and the loop increment steps past it.
                    // An unclosed quote drops the rest of the section.
                    index = if (end < 0) format.length else end
                }
                '\\' -> index++ // drop the escape and the escaped char
                '_', '*' -> index++ // drop padding directives and their operand
                '[' -> {
                    val end = format.indexOf(']', index + 1)
                    val close = if (end < 0) format.length else end
                    // `[h]` `[m]` `[s]` are duration tokens — keep for classification.
                    val token = format.substring(index + 1, close).lowercase()
                    // Only bracket tokens made of h, m and s survive, so "[h]:mm" still classifies
                    // as a date while "[Red]" vanishes.
                    if (token.isNotEmpty() && token.all { it == 'h' || it == 'm' || it == 's' }) {
                        result.append(token)
                    }
                    index = close
                }
                else -> result.append(char)
            }
            index++
        }
        return result.toString()
    }

    private fun isDateFormat(format: String): Boolean {
        val lower = format.lowercase()
        if (lower.any { it == 'y' || it == 'd' || it == 'h' || it == 's' }) return true
        if (format.lowercase().contains('m')) {
            // `m` alone is ambiguous between month and minute; treat it as a
            // date code only when there are no digit placeholders.
            return format.none { it == '0' || it == '#' || it == '?' }
        }
        return false
    }

    /** Pull the literal text out of a section so it can wrap the formatted
     *  number (handles `"$"#,##0.00` and `#,##0"kg"`). */
    private fun extractLiteralText(format: String): String {
        val result = StringBuilder()
        var index = 0
        while (index < format.length) {
            when (val char = format[index]) {
                '"' -> {
                    val end = format.indexOf('"', index + 1)
                    val close = if (end < 0) format.length else end
                    result.append(format, index + 1, close)
                    index = close
                }
                '\\' -> if (index + 1 < format.length) {
                    result.append(format[index + 1]); index++
                }
                '_' -> { result.append(' '); index++ }
                '*' -> index++
                '[' -> {
                    val end = format.indexOf(']', index + 1)
                    val close = if (end < 0) format.length else end
                    val token = format.substring(index + 1, close)
                    // `[$£-409]` / `[$-409]` carry the currency symbol first.
                    if (token.startsWith("\$")) {
                        // For example, "[$£-409]" yields "£" and "[$-409]" yields nothing.
                        result.append(token.substring(1).substringBefore('-'))
                    }
                    index = close
                }
                else -> result.append(char)
            }
            index++
        }
        return result.toString()
    }

    private fun formatNumber(value: Double, format: String, showMinus: Boolean): String {
        val digitChars = "0#?"
        // Locate the numeric mask within the section.
        var maskStart = -1
        var maskEnd = -1
        var inQuotes = false
        var inBrackets = false
        var index = 0
        while (index < format.length) {
            val char = format[index]
            when {
                char == '"' -> inQuotes = !inQuotes
                inQuotes -> {}
                char == '[' -> inBrackets = true
                char == ']' -> inBrackets = false
                inBrackets -> {}
                // The operand of an escape, `_` or `*` is skipped so it is never read as a
                // placeholder.
                char == '\\' || char == '_' || char == '*' -> index++
                char in digitChars -> {
                    if (maskStart < 0) maskStart = index
                    maskEnd = index
                }
                // A `.` or `,` extends the mask only after a digit placeholder has started it;
                // before that it stays in the prefix.
                char == '.' || char == ',' ->
                    if (maskStart >= 0) maskEnd = index
            }
            index++
        }
        // A section with no digit placeholder prints as its literal text alone.
        if (maskStart < 0) return extractLiteralText(format)

        val mask = format.substring(maskStart, maskEnd + 1)
        val prefix = extractLiteralText(format.substring(0, maskStart))
        val suffix = extractLiteralText(format.substring(maskEnd + 1))

        // Exponent (`E`) and fraction patterns render as general number.
        if (mask.contains('E') || '?' + "/" in format) {
            return (if (showMinus) "-" else "") + formatGeneral(kotlin.math.abs(value))
        }

        var number = java.math.BigDecimal(kotlin.math.abs(value))
        val percentCount = format.count { it == '%' }
        // Every `%` multiplies by 100. For example, 0.125 with "0.0%" gives 12.5, and the `%`
        // comes through in the suffix as "12.5%".
        repeat(percentCount) { number = number.movePointRight(2) }

        val decimalPoint = mask.indexOf('.')
        val integerMask = if (decimalPoint >= 0) mask.substring(0, decimalPoint) else mask
        val fractionMask = if (decimalPoint >= 0) {
            mask.substring(decimalPoint + 1).filter { it in digitChars }
        } else ""

        // Each trailing comma scales by 1000; any other comma in the integer
        // mask turns on thousands grouping.
        val dangling = integerMask.length - integerMask.trimEnd(',').length
        // Each trailing comma divides by 1000 before rounding. For example, 1234567 with "#,##0,"
        // becomes 1234.567, rounds to 1235 and prints "1,235".
        repeat(dangling) { number = number.movePointLeft(3) }
        val grouping = ',' in integerMask.trimEnd(',')

        val zerosBeforePoint = integerMask.count { it == '0' }
        val zerosAfterPoint = fractionMask.length
        // maxFraction counts only the fraction placeholders before any trailing `#`/`?`, which are
        // the digits always shown. "0.0#" rounds to 2 places, then drops at most one trailing
        // zero: 1.5 gives "1.5" and 1 gives "1.0".
        val maxFraction = fractionMask.trimEnd('#', '?').length
        number = number.setScale(zerosAfterPoint, java.math.RoundingMode.HALF_UP)

        var text = number.toPlainString()
        var intPart = if (text.contains('.')) text.substringBefore('.') else text
        var fracPart = if (text.contains('.')) text.substringAfter('.') else ""
        // Drop trailing zeros beyond the mandatory fraction digits.
        while (fracPart.length > maxFraction && fracPart.endsWith('0')) fracPart = fracPart.dropLast(1)

        // Zero padding up to the mandatory integer-mask zeros.
        if (intPart == "0" && zerosBeforePoint == 0) intPart = ""
        // A lone zero integer part was blanked when the mask has no `0` before the point, so 0.5
        // with "#.00" prints ".50".
        intPart = intPart.padStart(zerosBeforePoint, '0')
        if (grouping) {
            // Reversing, chunking by three and reversing back groups from the right, so "1234567"
            // becomes "1,234,567".
            intPart = intPart.reversed().chunked(3).joinToString(",").reversed()
        }

        // The point is printed only if fraction digits remain or are mandatory, so 3 with "0.##"
        // prints "3", not "3.".
        val body = if (fracPart.isEmpty() && (!mask.contains('.') || maxFraction <= 0)) intPart
            else "$intPart.$fracPart"
        // The minus is decided after rounding, so -0.004 with "0.00" prints "0.00". The minus goes
        // ahead of the prefix: -5 with "\"$\"0" gives "-$5".
        val sign = if (showMinus && number.signum() != 0) "-" else ""
        // An empty body, such as 0 with "#", prints no digit.
        val rendered = body
        return sign + prefix + rendered + suffix
    }

    // MARK: - Date / time

    private val monthNames = (1..12).map { java.time.Month.of(it) }

    private fun formatDate(serial: Double, format: String, use1904: Boolean): String? {
        if (serial < 0 || serial > 2958465) return null
        val tokens = tokenize(format)
        // Round to whole seconds unless the format shows fractions of a second.
        val totalMillis = (serial * 86_400_000).roundToLong()
        val wantsTenths = tokens.any { it.type == TokenType.Tenths }
        // Rounding to whole seconds happens before the fields are split out, so 59.6 s rolls into
        // the next minute. Tenths formats keep the milliseconds unrounded.
        val roundedMillis = if (wantsTenths) totalMillis else ((totalMillis + 500) / 1000) * 1000
        // Only whole seconds go through serialToDate. The leftover milliseconds are added as nanos
        // and are non-zero only for tenths formats.
        val date = serialToDate(serial, use1904, roundedMillis / 1000)
            .plusNanos((roundedMillis % 1000) * 1_000_000)

        val twelveHour = tokens.any { it.type == TokenType.AmPm }
        val out = StringBuilder()
        tokens.forEachIndexed { tokenIndex, token ->
            out.append(when (token.type) {
                TokenType.Literal -> token.text
                TokenType.Year -> if (token.text.length <= 2) {
                    "%02d".format(date.year % 100)
                } else date.year.toString()
                TokenType.Month -> {
                    // A `m` or `mm` run means minutes when the nearest non-literal token before it
                    // is an hour or elapsed token or the nearest one after it is a second. So "h:mm" and
                    // "[h]:mm:ss" give minutes, while "m/d/yyyy" gives the month. Runs of three or
                    // more are always month names.
                    val asMinute = token.text.length <= 2 && (
                        tokens.subList(0, tokenIndex).lastOrNull { it.type != TokenType.Literal }
                            ?.type.let { it == TokenType.Hour || it == TokenType.Elapsed } ||
                        tokens.subList(tokenIndex + 1, tokens.size).firstOrNull { it.type != TokenType.Literal }
                            ?.type == TokenType.Second
                    )
                    when {
                        asMinute -> if (token.text.length == 2) {
                            "%02d".format(date.minute)
                        } else date.minute.toString()
                        token.text.length == 1 -> date.monthValue.toString()
                        token.text.length == 2 -> "%02d".format(date.monthValue)
                        token.text.length == 3 ->
                            monthNames[date.monthValue - 1]
                                .getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH)
                        token.text.length == 5 ->
                            monthNames[date.monthValue - 1]
                                .getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH)
                                .take(1)
                        else -> monthNames[date.monthValue - 1]
                            .getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH)
                    }
                }
                TokenType.Day -> when (token.text.length) {
                    1 -> date.dayOfMonth.toString()
                    2 -> "%02d".format(date.dayOfMonth)
                    3 -> date.dayOfWeek.getDisplayName(
                        java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH)
                    else -> date.dayOfWeek.getDisplayName(
                        java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH)
                }
                TokenType.Hour -> {
                    // With any AM/PM marker, 0 o'clock shows as 12 and 13 shows as 1.
                    val hour = if (twelveHour) {
                        (date.hour % 12).let { if (it == 0) 12 else it }
                    } else date.hour
                    if (token.text.length >= 2) "%02d".format(hour) else hour.toString()
                }
                // `[h]` / `[mm]` / `[ss]` — the whole duration, not the clock field.
                TokenType.Elapsed -> when (token.text[0]) {
                    'h' -> (roundedMillis / 3_600_000).toString()
                    'm' -> (roundedMillis / 60_000).toString()
                    else -> (roundedMillis / 1000).toString()
                }
                TokenType.Second -> if (token.text.length >= 2) {
                    "%02d".format(date.second)
                } else date.second.toString()
                TokenType.Tenths -> {
                    // The width is the number of zeros, capped at three, and the digits are
                    // truncated. For example, 456 ms prints ".4" for ".0" and ".45" for ".00".
                    val width = (token.text.length - 1).coerceIn(1, 3)
                    "." + ((roundedMillis % 1000) / 10.0.pow(3 - width)).toLong().toString()
                        .padStart(width, '0')
                }
                TokenType.AmPm -> {
                    val marker = if (date.hour < 12) "A" else "P"
                    if (token.text.length <= 3) {
                        // A/P prints one letter in the case of the token's first letter, while
                        // AM/PM always prints "AM" or "PM".
                        if (token.text[0].isLowerCase()) marker.lowercase() else marker
                    } else if (date.hour < 12) "AM" else "PM"
                }
            })
        }
        return out.toString()
    }

    private fun serialToDate(serial: Double, use1904: Boolean, seconds: Long): java.time.LocalDateTime {
        // 1899-12-30 is the conversion base that accounts for Excel's
        // duplicate 1900-02-29 for serials ≥ 60.
        val base = when {
            use1904 -> java.time.LocalDateTime.of(1904, 1, 1, 0, 0)
            // Serials below 60 count from a base one day later. As a result 59 and 60 fall on the
            // same day, and every serial from 61 on agrees with the later base.
            serial < 60 -> java.time.LocalDateTime.of(1899, 12, 31, 0, 0)
            else -> java.time.LocalDateTime.of(1899, 12, 30, 0, 0)
        }
        return base.plusSeconds(seconds)
    }

    private enum class TokenType { Literal, Year, Month, Day, Hour, Second, Elapsed, Tenths, AmPm }

    private class Token(val type: TokenType, val text: String)

    private fun tokenize(format: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var index = 0
        while (index < format.length) {
            val char = format[index]
            val lower = char.lowercaseChar()
            when {
                char == '"' -> {
                    val end = format.indexOf('"', index + 1)
                    val close = if (end < 0) format.length else end
                    tokens += Token(TokenType.Literal, format.substring(index + 1, close))
                    index = close + 1
                }
                char == '\\' -> {
                    if (index + 1 < format.length) tokens += Token(TokenType.Literal, format[index + 1].toString())
                    index += 2
                }
                // `_` renders a space in place of the next character, and `*` drops its fill
                // character.
                char == '_' -> { tokens += Token(TokenType.Literal, " "); index += 2 }
                char == '*' -> index += 2
                char == '[' -> {
                    val end = format.indexOf(']', index + 1)
                    val close = if (end < 0) format.length else end
                    val token = format.substring(index + 1, close).lowercase()
                    // A bracket holding one repeated letter from h, m or s becomes an elapsed
                    // token; any other bracket produces nothing.
                    if (token.isNotEmpty() && token.all { it == token[0] } && token[0] in "hms") {
                        tokens += Token(TokenType.Elapsed, token)
                    }
                    index = close + 1
                }
                // AM/PM and A/P are matched before the letter branches, so the M of AM/PM is never
                // read as a month.
                format.regionMatches(index, "AM/PM", 0, 5, ignoreCase = true) -> {
                    tokens += Token(TokenType.AmPm, "AM/PM"); index += 5
                }
                format.regionMatches(index, "A/P", 0, 3, ignoreCase = true) -> {
                    tokens += Token(TokenType.AmPm, format.substring(index, index + 3)); index += 3
                }
                // `e` is taken as a year code just like `y`.
                lower == 'y' || lower == 'e' -> {
                    val run = readRun(format, index, lower)
                    tokens += Token(TokenType.Year, run); index += run.length
                }
                lower == 'm' -> {
                    val run = readRun(format, index, 'm')
                    tokens += Token(TokenType.Month, run); index += run.length
                }
                lower == 'd' -> {
                    val run = readRun(format, index, 'd')
                    tokens += Token(TokenType.Day, run); index += run.length
                }
                lower == 'h' -> {
                    val run = readRun(format, index, 'h')
                    tokens += Token(TokenType.Hour, run); index += run.length
                }
                lower == 's' -> {
                    val run = readRun(format, index, 's')
                    tokens += Token(TokenType.Second, run); index += run.length
                }
                // A `.` followed by zeros is a fraction of a second only straight after a second
                // token; anywhere else it is literal.
                char == '.' && tokens.lastOrNull()?.type == TokenType.Second &&
                        index + 1 < format.length && format[index + 1] == '0' -> {
                    var end = index + 1
                    while (end < format.length && format[end] == '0') end++
                    tokens += Token(TokenType.Tenths, format.substring(index, end)); index = end
                }
                else -> { tokens += Token(TokenType.Literal, char.toString()); index++ }
            }
        }
        return tokens
    }

    /**
     * The run is matched case-insensitively and returned lowercased, so "MM" and "mm" pass the
     * same length checks.
     */
    private fun readRun(format: String, start: Int, lowercaseChar: Char): String {
        var end = start
        while (end < format.length && format[end].lowercaseChar() == lowercaseChar) end++
        return format.substring(start, end).lowercase()
    }
}
