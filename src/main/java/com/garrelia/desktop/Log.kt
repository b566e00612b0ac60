package com.garrelia.desktop

import java.io.File
import java.time.LocalTime

/** Window/dispatch logging to stderr and to a log file in the state directory. */
object TitleBarLog {
	private val logFile: File by lazy { File(AppDirectories.stateDir, "titlebar.log") }

	/**
	 * Only touched inside the synchronized log.
	 */
	private var logHeaderWritten = false

	/** Logs a message; the first call overwrites the log file with a system header. File errors are ignored. */
	@Synchronized
	fun log(msg: String) {
		System.err.println("Title bar: $msg")
		// The stderr line is printed even when the file write fails.
		runCatching {
			if (!logHeaderWritten) {
				// Set before writing, so a failed header write is not retried and later calls only
				// append.
				logHeaderWritten = true
				logFile.writeText("Calibre Reader ${System.getProperty("os.name")} " +
					"${System.getProperty("os.version")} ${System.getProperty("os.arch")}" +
					", Java ${System.getProperty("java.version")}\n"
				)
			}
			logFile.appendText("${LocalTime.now()} $msg\n")
		}
	}
}

/** The same log, under the name the title bar's window procedure writes to. */
typealias Log = TitleBarLog
