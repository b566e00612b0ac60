/*
 * Force-terminates the running process on Windows by building taskkill and PowerShell command
 * lines and running them in order, each under a timeout. killCurrentProcess picks the system root,
 * then hands the commands, the real process runner and a sleep to runCommands. runCommands takes
 * these as parameters, so other runners can drive the same sequence.
 */
package com.garrelia.desktop

import java.util.concurrent.TimeUnit

private const val perProcessTimeoutMs = 5_000L
private const val killSuccessDelayMs = 2_000L

object GlobalHooks {
    /**
     * Commands that force-kill [pid] with the tools under [systemRoot]\System32:
     * `taskkill.exe` first, then PowerShell's `Stop-Process`.
     */
    fun buildKillCommands(pid: Long, systemRoot: String): List<List<String>> {
        // Trailing backslashes are dropped, so C:\Windows\ still yields C:\Windows\System32 with
        // no doubled separator.
        val system32 = "${systemRoot.trimEnd('\\')}\\System32"
        return listOf(
            listOf("$system32\\taskkill.exe", "/F", "/PID", "$pid"),
            listOf("$system32\\WindowsPowerShell\\v1.0\\powershell.exe", "-NoProfile", "-NonInteractive", "-Command", "Stop-Process -Id $pid -Force"),
        )
    }

    fun runCommands(
        commands: List<List<String>>,
        runner: (List<String>, Long) -> Int?,
        afterSuccess: (Long) -> Unit,
        timeoutMs: Long = perProcessTimeoutMs,
        successDelayMs: Long = killSuccessDelayMs,
        log: (String) -> Unit = {},
    ) {
        for (cmd in commands) {
            val code = runner(cmd, timeoutMs)
            val name = cmd.first().substringAfterLast('\\')
            log("$name: ${if (code != null) "exit code $code" else "did not start or finish"}")
            // Only exit code 0 triggers the pause; null or any other code moves straight on, and
            // the loop tries every command either way.
            if (code != 0) continue
            afterSuccess(successDelayMs)
        }
    }

    /**
     * Returns null if the process cannot start or outlives timeoutMs, and a timed-out child is
     * force-destroyed first.
     */
    private fun runProcess(command: List<String>, timeoutMs: Long): Int? = runCatching {
        val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.exitValue()
        } else {
            process.destroyForcibly()
            null
        }
    }.getOrNull()

    private fun sleepMs(ms: Long) {
        Thread.sleep(ms)
    }

    /**
     * Forcibly terminates the current process, falling back to `C:\Windows` when neither
     * `SystemRoot` nor `windir` is set.
     */
    fun killCurrentProcess(log: (String) -> Unit) {
        // Blank values count as unset.
        val systemRoot = System.getenv("SystemRoot")?.takeIf { it.isNotBlank() }
            ?: System.getenv("windir")?.takeIf { it.isNotBlank() }
            ?: """C:\Windows"""
        runCommands(buildKillCommands(ProcessHandle.current().pid(), systemRoot), this::runProcess, this::sleepMs, log = log)
    }
}
