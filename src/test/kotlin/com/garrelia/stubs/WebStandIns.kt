package com.garrelia.stubs

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Starts the web stand-ins (stubs/web/server.py) once for the test JVM, on a free loopback port,
 * and points the JVM at them while a test class runs: its HTTP(S) proxy, a trust store holding only
 * the stand-ins' own certificate authority, and the download mirror (garrelia.r2). The program's
 * clients are used as they are; only the JVM's own settings change, and [restore] puts them back.
 */
object WebStandIns {
    private val names = listOf(
        "https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort",
        "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType", "garrelia.r2",
    )
    private val saved = mutableMapOf<String, String?>()

    private val started: Pair<Int, String> by lazy {
        var dir = File("").absoluteFile
        while (!File(dir, "stubs/web/server.py").isFile) dir = dir.parentFile ?: error("stubs/web/server.py not found")
        val state = Files.createTempDirectory("wstub-state").toFile()
        val process = ProcessBuilder("python3", File(dir, "stubs/web/server.py").path, "--port", "0", "--state", state.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread {
            process.destroy()
            process.waitFor(5, TimeUnit.SECONDS)
            state.deleteRecursively()
        })
        val lines = process.inputStream.bufferedReader()
        val ready = Regex("ready on [0-9.]+:(\\d+) trustStore=(.+)")
        var found: MatchResult? = null
        val seen = StringBuilder()
        while (found == null) {
            val line = lines.readLine() ?: error("The web stand-ins stopped before they were ready:\n$seen")
            seen.appendLine(line)
            found = ready.find(line)
        }
        // The stand-ins log every request; the output is drained so they never block on it.
        thread(isDaemon = true, name = "web-stand-ins-log") { lines.forEachLine { } }
        found.groupValues[1].toInt() to found.groupValues[2]
    }

    fun point() {
        val (port, trustStore) = started
        names.forEach { saved[it] = System.getProperty(it) }
        mapOf(
            "https.proxyHost" to "localhost", "https.proxyPort" to "$port",
            "http.proxyHost" to "localhost", "http.proxyPort" to "$port",
            "javax.net.ssl.trustStore" to trustStore, "javax.net.ssl.trustStorePassword" to "changeit",
            "javax.net.ssl.trustStoreType" to "PKCS12", "garrelia.r2" to "http://localhost:$port/",
        ).forEach { (k, v) -> System.setProperty(k, v) }
    }

    fun restore() {
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        saved.clear()
    }
}
