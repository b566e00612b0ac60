package com.garrelia.desktop

import java.io.File
import java.time.LocalTime

/**
 * Appends timestamped lines to exit.log, started once per run with a line
 * naming the system and the Java version. Failures to write are ignored.
 */
internal object DiagnosticLog {
    private val logFile by lazy { createLogFile() }

    /**
     * Keeps the header check and writes from different threads from interleaving.
     */
    @Synchronized
    fun log(line: String) {
        runCatching {
            // The first line of each run replaces the previous run's file, and later lines append.
            if (!headerWritten) {
                headerWritten = true
                logFile.writeText(
                    "Calibre Reader ${System.getProperty("os.name")} " +
                        "${System.getProperty("os.version")}, " +
                        "Java ${System.getProperty("java.version")}\n",
                )
            }
            logFile.appendText("${LocalTime.now()} $line\n")
        }
    }

    private var headerWritten = false

    private fun createLogFile(): File =
        File(AppDirectories.stateDir, "exit.log")
}
