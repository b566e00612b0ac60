package com.garrelia.desktop

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.concurrent.thread

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keeps a second launch from opening its own window: whatever it was asked to open is
 * handed to the copy already running. The data folder holds a lock file, whose holder is
 * the running copy, and instance.json with the loopback port and token that later
 * launches connect to.
 */
class SingleInstanceGuard(private val folder: File) : Closeable {
    private val lockFile = File(folder, "instance.lock")
    private val instanceFile = File(folder, "instance.json")
    private var lockChannel: FileChannel? = null
    private var fileLock: FileLock? = null
    private var serverSocket: ServerSocket? = null

    /**
     * Takes the lock and starts listening for later launches. Returns false only when
     * another process holds the lock; a lock file that cannot be opened at all counts as
     * success.
     */
    fun startListening(onArguments: (List<String>) -> Unit): Boolean {
        folder.mkdirs()
        val channel = try {
            RandomAccessFile(lockFile, "rw").channel
        } catch (error: Throwable) {
            // No lock or listener exists after this, so later launches cannot hand their arguments
            // to this one.
            return true
        }
        val lock = try {
            // tryLock gives null when another process holds the lock; the overlap exception means
            // this JVM already holds it. Both count as taken.
            channel.tryLock()
        } catch (error: OverlappingFileLockException) {
            null
        } catch (error: IOException) {
            null
        }
        if (lock == null) {
            channel.close()
            return false
        }
        lockChannel = channel
        fileLock = lock

        val token = UUID.randomUUID().toString()
        // Port 0 picks any free port, and binding to loopback keeps other machines out.
        val server = ServerSocket(0, SOCKET_BACKLOG, InetAddress.getLoopbackAddress())
        serverSocket = server
        // Written to a temporary file and moved into place, readable by the owner only.
        val staged = File(folder, "instance.json.tmp")
        staged.writeText("""{"port":${server.localPort},"token":"$token"}""")
        // Clearing read access for everyone and then granting it to the owner leaves only the
        // owner able to read the token.
        staged.setReadable(false, false)
        staged.setReadable(true, true)
        // The move means a reader never sees a half-written file, and REPLACE_EXISTING overwrites
        // a file left by an earlier run.
        Files.move(staged.toPath(), instanceFile.toPath(), StandardCopyOption.REPLACE_EXISTING)

        // A daemon thread does not keep the JVM alive on its own.
        thread(name = "Second launches", isDaemon = true) { acceptLoop(server, token, onArguments) }
        return true
    }

    private fun acceptLoop(server: ServerSocket, token: String, onArguments: (List<String>) -> Unit) {
        while (!server.isClosed) {
            // Once the socket is closed, accept throws and the loop ends.
            val connection = runCatching { server.accept() }.getOrNull() ?: return
            // A failed connection, such as a timeout or bad JSON, is dropped without stopping the
            // loop.
            runCatching {
                connection.use { socket ->
                    socket.soTimeout = 3_000
                    val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                    // Only a caller that knows the token is answered.
                    if (reader.readLine() != token) return@use
                    // A missing second line means an empty argument list.
                    val arguments = Json.parseToJsonElement(reader.readLine() ?: "[]")
                        .jsonArray.map { it.jsonPrimitive.content }
                    // OK goes out before the callback runs, so the sender does not wait on it. A
                    // slow callback still delays later connections on this thread.
                    socket.getOutputStream().write("OK\n".toByteArray(Charsets.UTF_8))
                    onArguments(arguments)
                }
            }
        }
    }

    /**
     * Becomes the running copy if nobody is; otherwise hands [arguments] to the running
     * copy. Returns true when this process should go on running.
     */
    fun sendOrListen(
        arguments: List<String>,
        onArguments: (List<String>) -> Unit,
        wait: Long = 5_000L,
    ): Boolean {
        if (startListening(onArguments)) return true
        // The running copy took the arguments, so this process should exit.
        if (sendWithTimeout(arguments, wait)) return false
        // The holder may have exited during the wait, so the lock is tried once more.
        val claimed = startListening(onArguments)
        if (!claimed) {
            System.err.println("Calibre Reader is open already and did not answer; nothing was handed to it.")
        }
        return claimed
    }

    /**
     * Retries sending until it is answered, the wait runs out, or the lock is no longer held.
     */
    fun sendWithTimeout(arguments: List<String>, wait: Long): Boolean {
        val deadline = System.currentTimeMillis() + wait
        while (true) {
            if (sendArgs(arguments)) return true
            // At least one send is tried, even with a wait of 0. Retrying stops early once the
            // lock is free, since no process would answer.
            if (System.currentTimeMillis() > deadline || !isLockHeld()) return false
            Thread.sleep(150)
        }
    }

    /**
     * Whether another process holds the lock; false when the lock file cannot be opened.
     */
    private fun isLockHeld(): Boolean = runCatching {
        RandomAccessFile(lockFile, "rw").channel.use { channel ->
            val lock = try {
                channel.tryLock()
            } catch (error: OverlappingFileLockException) {
                null
            }
            if (lock == null) {
                true
            } else {
                // Getting the lock means nobody holds it, so it is released at once rather than
                // kept.
                lock.release()
                false
            }
        }
    }.getOrDefault(false)

    /**
     * True only when the running copy answered OK.
     */
    private fun sendArgs(arguments: List<String>): Boolean = runCatching {
        // A missing or garbled instance.json, a refused connection or a timeout all give false.
        val instance = Json.parseToJsonElement(instanceFile.readText()) as JsonObject
        val port = instance["port"]!!.jsonPrimitive.content.toInt()
        val token = instance["token"]!!.jsonPrimitive.content
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            socket.soTimeout = 3_000
            socket.getOutputStream().apply {
                // Sends the token line, then the arguments as one JSON line: token t and
                // ["a.epub"] give "t\n[\"a.epub\"]\n".
                write("$token\n${JsonArray(arguments.map { JsonPrimitive(it) })}\n".toByteArray(Charsets.UTF_8))
                flush()
            }
            BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).readLine() == "OK"
        }
    }.getOrDefault(false)

    override fun close() {
        // Failures while closing are ignored; instance.json is left in place.
        runCatching { serverSocket?.close() }
        runCatching { fileLock?.release() }
        runCatching { lockChannel?.close() }
        serverSocket = null
        fileLock = null
        lockChannel = null
    }

    companion object {
        /** Backlog of the listening socket. */
        private const val SOCKET_BACKLOG = 8
    }
}
