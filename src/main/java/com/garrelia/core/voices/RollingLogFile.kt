package com.garrelia.core.voices

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Appends short timestamped lines to a text file and keeps only the last
 * [maxLines] lines.
 */
class RollingLogFile(
    val file: File,
    private val maxLines: Int = 50,
) {
    private val timestampFormat =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Appends one line (flattened, newlines replaced by spaces), dropping the oldest lines beyond [maxLines]. */
    @Synchronized
    fun appendLine(line: String) {
        // Any read or write failure is swallowed, so logging never throws into the caller and the
        // entry is lost.
        runCatching {
            val existing = if (file.isFile) file.readLines() else emptyList()
            val stamped = "${LocalDateTime.now().format(timestampFormat)} " +
                line.replace('\n', ' ').replace('\r', ' ')
            // Flattening keeps one entry per stored line, so with 50 lines already stored a new
            // entry drops the oldest and 50 remain.
            val kept = (existing + stamped).takeLast(maxLines)
            file.parentFile?.mkdirs()
            file.writeText(kept.joinToString(separator = "\n", postfix = "\n"))
        }
    }

    /** All currently stored lines, oldest first. Returns an empty list if the file does not exist or cannot be read. */
    @Synchronized
    fun readLines(): List<String> =
        runCatching { if (file.isFile) file.readLines() else emptyList() }.getOrElse { emptyList() }
}
