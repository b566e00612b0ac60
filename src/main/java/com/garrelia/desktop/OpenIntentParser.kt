package com.garrelia.desktop

import java.io.File
import java.net.URI

/** Splits launch arguments into files to open and `calibrewebreader:` links. */
object OpenIntentParser {

    data class Opened(
        val files: List<File>,
        val links: List<String>,
    )

    /** Parses the open arguments; blank arguments and `--` options are skipped,
     *  every argument that is neither a link nor a file URI is taken as a path. */
    fun parseOpenArgs(openArgs: List<String>): Opened {
        val files = mutableListOf<File>()
        val links = mutableListOf<String>()
        openArgs.forEach { arg ->
            when {
                // Any argument starting with "--" is dropped, even a path that begins that way.
                arg.isBlank() || arg.startsWith("--") -> Unit
                // Links are checked before file URIs and paths, matched case-insensitively and
                // kept exactly as given.
                arg.startsWith("calibrewebreader:", ignoreCase = true) -> links += arg
                // A file URI that cannot be turned into a file is skipped.
                arg.startsWith("file:", ignoreCase = true) ->
                    runCatching { File(URI(arg)) }.getOrNull()?.let { files.add(it) }
                else -> files += File(arg).absoluteFile
            }
        }
        return Opened(files, links)
    }
}
