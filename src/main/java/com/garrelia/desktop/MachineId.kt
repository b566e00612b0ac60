package com.garrelia.desktop

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Provides a stable per-device identifier read from the operating system.
 *
 * Sources per platform:
 * - Windows: `HKLM\SOFTWARE\Microsoft\Cryptography\MachineGuid` queried via `reg.exe`,
 *   with a PowerShell fallback.
 * - macOS:   `IOPlatformUUID` parsed from `ioreg -rd1 -c IOPlatformExpertDevice`.
 * - Linux:   `/etc/machine-id` or `/var/lib/dbus/machine-id`, trimmed and hex normalized.
 */
internal object MachineId {

    /** Cached OS name, lowercased once for repeated checks. */
    private val osName: String = (System.getProperty("os.name") ?: "").lowercase()

    /**
     * Reads the machine identifier on each access, or null if unavailable.
     * [Labeled.title] and [Labeled.displayTitle] differ only in the timeout used.
     */
    internal val machineIdSource: Labeled = object : Labeled {
        // Each lookup costs up to 5 s per reg or ioreg query and 15 s for PowerShell; displayTitle
        // doubles these.
        override val title: String?
            get() = readMachineId(timeoutSeconds = 1)
        override val displayTitle: String?
            get() = readMachineId(timeoutSeconds = 2)

        // Any error or exception during lookup becomes null, so callers only ever see
        // "unavailable", never a throw.
        private fun readMachineId(timeoutSeconds: Long): String? = try {
            when {
                osName.contains("win") ->
                    readWindowsMachineGuid(timeoutSeconds)

                osName.contains("mac") ->
                    runProcess(listOf("/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice"), timeoutSeconds * 5)
                        ?.let { parseIoPlatformUuid(it) }

                else ->
                    readFirstMachineIdFile(
                        listOf(File("/etc/machine-id"), File("/var/lib/dbus/machine-id")),
                    )
            }
        } catch (e: Throwable) {
            null
        }
    }

    /** Extracts the MachineGuid from reg.exe query output, or null. */
    internal fun parseMachineGuid(output: String): String? {
        for (line in output.lineSequence()) {
            // Trimming first keeps leading indentation from producing an empty first part, so
            // "MachineGuid REG_SZ <guid>" splits into exactly three parts.
            val parts = Regex("\\s+").split(line.trim())
            if (parts.size >= 3 &&
                parts[0].equals("MachineGuid", ignoreCase = true) &&
                parts[1] == "REG_SZ"
            ) {
                // The first matching line decides; if its value fails validation, later lines are
                // not tried.
                return normalizeUuid(parts[2])
            }
        }
        return null
    }

    /** Parses the first non-empty trimmed line as a UUID (PowerShell fallback), or null. */
    internal fun parseFirstLine(output: String): String? {
        // Blank lines are skipped, but only the first non-blank line is considered, even if it is
        // not a UUID.
        val first = output.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            ?: return null
        return normalizeUuid(first)
    }

    /** Lowercases, trims, and validates a UUID string. Returns null for non-UUIDs or all-zero values. */
    private fun normalizeUuid(value: String): String? {
        val normalized = value.trim().lowercase()
        // Mixed-case input is accepted after lowercasing; the all-zero UUID is rejected.
        return normalized.takeIf { uuidPattern.matches(it) && it.any { ch -> ch != '0' && ch != '-' } }
    }

    /** Reads the first valid hex machine ID from the given candidate files, or null. */
    internal fun readFirstMachineIdFile(candidates: List<File>): String? {
        for (file in candidates) {
            val id = try {
                // A missing path or a read error gives null, so the next candidate is still tried.
                if (file.isFile) normalizeHexId(file.readText()) else null
            } catch (e: Throwable) {
                null
            }
            if (id != null) return id
        }
        return null
    }

    /** Extracts the IOPlatformUUID value from ioreg -rd1 -c IOPlatformExpertDevice output, or null. */
    internal fun parseIoPlatformUuid(output: String): String? {
        // Only the first IOPlatformUUID occurrence is used.
        val match = Regex("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]*)\"").find(output) ?: return null
        return normalizeUuid(match.groupValues[1])
    }

    /** Lowercase canonical UUID pattern. */
    private val uuidPattern = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** Returns candidate Windows root directories using the injected env getter. */
    internal fun listWindowsRoots(env: (String) -> String?): List<String> =
        listOfNotNull(env("SystemRoot"), env("windir"))
            .map { it.trim().trimEnd('\\') }
            .filter { it.isNotEmpty() }
            .let { (listOf("C:\\Windows") + it).distinctBy { r -> r.lowercase() } }

    /**
     * Reads the Windows MachineGuid registry value via `reg.exe`.
     * The 64-bit registry view is queried first, then the default view,
     * then PowerShell.
     */
    private fun readWindowsMachineGuid(timeoutSeconds: Long): String? {
        val regKey = "HKLM\\SOFTWARE\\Microsoft\\Cryptography"

        // Resolve system roots; return null if none found.
        val roots = listWindowsRoots(System::getenv)
        // Prefer a root that has reg.exe; otherwise any root with System32 keeps the PowerShell
        // fallback reachable. Missing executables then make runProcess return null.
        val root = roots.firstOrNull { File(it, "System32\\reg.exe").isFile }
            ?: roots.firstOrNull { File(it, "System32").isDirectory }
            ?: return null

        val reg = File(root, "System32\\reg.exe").path

        // Prefer 64-bit view first (/reg:64), then default view.
        val query64 = runProcess(listOf(reg, "query", regKey, "/v", "MachineGuid", "/reg:64"), timeoutSeconds * 5)
        // A null parse falls through to the default view instead of returning.
        if (query64 != null) parseMachineGuid(query64)?.let { return it }

        val query = runProcess(listOf(reg, "query", regKey, "/v", "MachineGuid"), timeoutSeconds * 5)
        if (query != null) parseMachineGuid(query)?.let { return it }

        // Fallback: PowerShell Get-ItemProperty.
        val ps = File(root, "System32\\WindowsPowerShell\\v1.0\\powershell.exe").path
        // PowerShell gets three times the reg.exe timeout.
        val psOutput = runProcess(
            listOf(
                ps,
                "-NoProfile",
                "-NonInteractive",
                "-Command",
                "(Get-ItemProperty -Path 'HKLM:\\SOFTWARE\\Microsoft\\Cryptography' -Name MachineGuid).MachineGuid",
            ),
            timeoutSeconds * 15,
        ) ?: return null
        return parseFirstLine(psOutput)
    }

    /**
     * Runs [command] and returns its stdout, or null on timeout/failure.
     * Merges stderr into stdout; the parsers ignore non-matching lines.
     */
    private fun runProcess(command: List<String>, timeoutSeconds: Long): String? {
        // Skip if the executable does not exist.
        if (!File(command[0]).isFile) return null

        val process = try {
            ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
        } catch (e: Throwable) {
            return null
        } ?: return null

        try {
            // Close our end of the stdin pipe, read stdout on another thread,
            // and wait for the child to exit within the timeout.
            process.outputStream.close()
            // Draining stdout on another thread keeps the child from stalling on a full pipe while
            // waitFor blocks.
            val reader = CompletableFuture
                .supplyAsync { process.inputStream.readBytes() }
            // Total wait can reach twice timeoutSeconds: waitFor plus reader.get.
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) return null
            return String(reader.get(timeoutSeconds, TimeUnit.SECONDS))
        } catch (e: Exception) {
            return null
        } finally {
            // Runs after normal exit too, so no child process outlives this call.
            process.destroyForcibly()
        }
    }

    /**
     * Normalizes machine-id file content. Returns it only when it is exactly 32
     * lowercase hex digits and at least one is non-zero.
     */
    internal fun normalizeHexId(raw: String): String? {
        val normalized = raw.trim().lowercase()
        return normalized.takeIf {
            // The hyphenated UUID form is rejected here because it is 36 characters, not 32.
            it.length == 32 &&
                it.all { ch -> ch in '0'..'9' || ch in 'a'..'f' } &&
                it.any { ch -> ch != '0' }
        }
    }

}
