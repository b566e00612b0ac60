/*
 * Tests MprisServer against a fake session bus listening on a Unix socket in a temporary folder.
 * The fake bus goes through the D-Bus handshake and then parses every message the app sends into
 * fromApp. The test writes method calls to the app and checks both the replies and the calls made
 * on a recording MediaCallbacks. A second test checks how the bus address is found and how track
 * ids become object paths.
 */
package com.garrelia.desktop

import com.garrelia.desktop.MediaTestFiles.waitFor
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MediaKeysTest {
    @TempDir
    lateinit var dir: File

    /** What the desktop's keys reach: here, only counted. */
    private class Keys : MediaCallbacks {
        /**
         * The list is synchronized because the bus thread adds to it while the test thread reads
         * it.
         */
        val pressed: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * The position is fixed at 12.5 seconds. The relative seek test works from this value.
         */
        override var position = 12.5
        override fun play() { pressed += "play" }
        override fun pause() { pressed += "pause" }
        override fun playPause() { pressed += "playPause" }
        override fun stop() { pressed += "stop" }
        override fun next() { pressed += "next" }
        override fun previous() { pressed += "previous" }
        override fun seek(seconds: Double) { pressed += "seek $seconds" }
        override fun raise() { pressed += "raise" }
    }

    /**
     * This reads one byte at a time so it never takes bytes after the newline. After BEGIN those
     * bytes belong to the binary messages.
     */
    private fun readLine(ch: SocketChannel): String {
        val sb = StringBuilder()
        val b = ByteBuffer.allocate(1)
        while (true) {
            b.clear()
            if (ch.read(b) != 1) error("closed")
            val c = b.get(0).toInt().toChar()
            if (c == '\n') return sb.toString().trimEnd('\r')
            sb.append(c)
        }
    }

    private fun readBytes(ch: SocketChannel, n: Int): ByteArray {
        val buf = ByteBuffer.allocate(n)
        // A channel read may return fewer bytes than asked, so the loop runs until the buffer is
        // full. End of stream raises an error.
        while (buf.hasRemaining()) if (ch.read(buf) < 0) error("closed")
        return buf.array()
    }

    @Test
    fun `the desktop's play-pause key reaches the player over the session bus, which learns what plays`() {
        val socket = File(dir, "bus")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply { bind(UnixDomainSocketAddress.of(socket.toPath())) }
        val fromApp = Collections.synchronizedList(mutableListOf<DBusMessage>())
        var bus: SocketChannel? = null
        // This runs on a daemon thread so a bus that is never reached cannot keep the test JVM
        // alive.
        val busThread = thread(isDaemon = true) {
            val ch = server.accept()
            bus = ch
            // The handshake: a nul byte, AUTH, then BEGIN before the messages.
            assertEquals(0, readBytes(ch, 1)[0].toInt())
            assertTrue(readLine(ch).startsWith("AUTH EXTERNAL"))
            ch.write(ByteBuffer.wrap("OK 0123456789abcdef\r\n".toByteArray()))
            assertEquals("BEGIN", readLine(ch))
            // The loop ends when the channel closes and readBytes throws, and runCatching ends the
            // thread quietly.
            runCatching { while (true) fromApp += DBusMessage.parse { n -> readBytes(ch, n) } }
        }
        val keys = Keys()
        // The dispatcher runs each block at once on the calling thread, not on a UI thread.
        val mpris = MprisServer(keys, dispatcher = { it() })
        try {
            assertTrue(mpris.connect("unix:path=${socket.path}"))
            mpris.setTrack(NowPlaying(id = "book-1", title = "Chapter 1", album = "A Book", length = 300.0, playing = true, canSeek = true))
            assertTrue(waitFor { fromApp.any { it.member == "RequestName" } })
            // The first message a client sends on a session bus is Hello, before it asks for its
            // name.
            assertEquals("Hello", fromApp.first().member)

            val call = DBusMessage.createMethodCall(
                serial = 7, destination = "org.mpris.MediaPlayer2.garrelia", path = "/org/mpris/MediaPlayer2",
                iface = "org.mpris.MediaPlayer2.Player", member = "PlayPause",
            )
            bus!!.write(ByteBuffer.wrap(call.toBytes()))
            // Type 2 is a method return. Its replySerial of 7 ties it to the PlayPause call.
            assertTrue(waitFor { fromApp.any { it.type == 2 && it.replySerial == 7 } })
            assertEquals(listOf("playPause"), keys.pressed.toList())

            val get = DBusMessage.createMethodCall(
                serial = 8, destination = "org.mpris.MediaPlayer2.garrelia", path = "/org/mpris/MediaPlayer2",
                iface = "org.freedesktop.DBus.Properties", member = "Get", signature = "ss",
                body = listOf("org.mpris.MediaPlayer2.Player", "PlaybackStatus"),
            )
            bus!!.write(ByteBuffer.wrap(get.toBytes()))
            assertTrue(waitFor { fromApp.any { it.replySerial == 8 } })
            // Properties.Get answers with a variant, so the status string is read from its value.
            val status = fromApp.first { it.replySerial == 8 }.body.single() as DBusVariant
            assertEquals("Playing", status.value)

            // A relative seek moves from where playback is; a jump beyond the track is refused.
            val seek = DBusMessage.createMethodCall(
                serial = 9, destination = "org.mpris.MediaPlayer2.garrelia", path = "/org/mpris/MediaPlayer2",
                iface = "org.mpris.MediaPlayer2.Player", member = "Seek", signature = "x", body = listOf(-20_000_000L),
            )
            bus!!.write(ByteBuffer.wrap(seek.toBytes()))
            assertTrue(waitFor { fromApp.any { it.replySerial == 9 } })
            assertEquals("seek 0.0", keys.pressed.last())
        } finally {
            mpris.close()
            server.close()
            // The join waits at most 2 seconds, so a stuck bus thread cannot hang the test.
            busThread.join(2000)
        }
    }

    @Test
    fun `the session bus is found in the environment or the runtime folder, and tracks get valid paths`() {
        assertNull(MprisServer.busAddress { null })
        // A set DBUS_SESSION_BUS_ADDRESS is returned exactly as given.
        assertEquals("unix:abstract=/tmp/x", MprisServer.busAddress { if (it == "DBUS_SESSION_BUS_ADDRESS") "unix:abstract=/tmp/x" else null })
        File(dir, "bus").writeText("")
        // The lookup answers only XDG_RUNTIME_DIR, since takeIf { false } always gives null. With
        // a "bus" file in that folder, the address must point to it.
        assertEquals("unix:path=${File(dir, "bus").path}", MprisServer.busAddress { if (it == "XDG_RUNTIME_DIR") dir.path else " " .takeIf { _ -> false } })
        // Track ids are expected to become valid object path parts: "book-1" becomes "book_2d1",
        // and an empty id becomes "none".
        assertEquals("/com/garrelia/track/book_2d1", MprisServer.trackObjectPath("book-1"))
        assertEquals("/com/garrelia/track/none", MprisServer.trackObjectPath(""))
        // Without a bus there is nothing to connect to.
        assertFalse(MprisServer(Keys()).connect(null))
    }
}
