package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import kotlin.math.abs

object TitleBarPlatform {
    // Why the native title bar can't be used, or null when it can: it needs the user setting on,
    // Windows 10 or later, a 64-bit Java and no running screen reader.
    fun unsupportedReason(
        os: String,
        version: String,
        arch: Int,
        userEnabled: Boolean,
        a11yActive: Boolean,
    ): String? = when {
        // The checks run in order and the first failing one is the reason given, so a disabled
        // setting is reported even off Windows.
        !userEnabled -> "turned off in Settings › Interface"
        // The version check that follows parses only the text before the first dot: "6.1" gives 6,
        // and unparsable text gives 0, which counts as older.
        !os.startsWith("Windows") -> "not Windows ($os)"
        (version.substringBefore('.').toIntOrNull() ?: 0) < 10 -> "Windows $version is older than Windows 10"
        // Any value other than 8 is reported as a 32-bit Java.
        arch != 8 -> "a 32-bit Java"
        a11yActive -> "a screen reader is running"
        else -> null
    }

    // True when the two values differ by at most one.
    fun isAdjacent(a: Int, b: Int): Boolean = abs(a - b) <= 1

    fun identity(value: Boolean): Boolean = value

    // Falls back to the localized app name when [title] is null or blank.
    fun titleOrDefault(title: String?): String = title?.takeIf { it.isNotBlank() } ?: Localizer.localize("Calibre Reader")
}
