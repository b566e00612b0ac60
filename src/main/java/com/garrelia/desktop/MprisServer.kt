/*
 * Bridges the app's now-playing state to desktop media controls over the D-Bus session bus by
 * speaking the wire protocol directly on a Unix-domain socket. connect resolves a socket path,
 * performs the text handshake, sends Hello and starts a daemon reader thread that parses incoming
 * messages and answers method calls. setTrack is the app-side entry point: it stores the current
 * track and either claims or releases the well-known name, or emits PropertiesChanged for only the
 * values that differ. The caller's thread and the reader thread share one channel and one serial
 * counter, and every write goes through sendMessage under a lock. Control calls reach the
 * callbacks through the dispatcher and are answered after it returns.
 */
package com.garrelia.desktop

import java.io.Closeable
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

/**
 * Publishes this app on the Linux **MPRIS** D-Bus interface, so the desktop
 * media controls can show the open book and drive playback.
 *
 * The D-Bus wire protocol is implemented natively (unix-domain socket + raw
 * message codec), so this needs no system libraries. When no session bus is
 * available, [connect] returns false.
 *
 * Protocol:
 *  - Connects to the session bus, authenticates (EXTERNAL), reads messages.
 *  - Claims `org.mpris.MediaPlayer2.garrelia`, serves
 *    `/org/mpris/MediaPlayer2`, and answers `Properties.Get/GetAll` for the
 *    declared interfaces.
 *  - Control methods (Play/Pause/Next/…) are delivered to [player] through
 *    [dispatcher], which by default runs them on the EDT.
 *  - [setTrack] re-publishes metadata/state via `PropertiesChanged`.
 */
class MprisServer(
    private val player: MediaCallbacks,
    private val dispatcher: (() -> Unit) -> Unit = { block ->
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeAndWait { block() }
    },
) : Closeable {

    // Null until connect succeeds and again after close or a failed connect; the reader loop keeps
    // running only while this still holds its own channel.
    @Volatile private var channel: SocketChannel? = null
    // Read by the reader thread when answering property queries, so it is volatile; setTrack
    // stores it even while disconnected so connect can publish it later.
    @Volatile private var track: NowPlaying? = null
    // Tracks whether a RequestName was last sent, so setTrack can choose between acquiring the
    // name, releasing it, or emitting a change signal.
    @Volatile private var ownsName = false
    // Starts at 0 and is incremented before use, so the first message goes out with serial 1;
    // D-Bus does not allow serial 0.
    private val serial = AtomicInteger(0)
    /** Serialises writes to the bus from different threads. */
    private val writeLock = Any()
    // Set only in connect and never joined; as a daemon thread it does not keep the JVM alive.
    private var reader: Thread? = null

    /** Connect, authenticate, and register on the session bus. False if no bus. */
    fun connect(busAddress: String? = Companion.busAddress()): Boolean {
        // Takes the first `unix:` entry that has a `path=` key. For example,
        // `unix:path=/run/user/1000/bus,guid=x` yields `/run/user/1000/bus`, while an entry with
        // only `abstract=` gives null and the next entry is tried.
        if (busAddress == null) return false
        val path = busAddress.split(';').firstNotNullOfOrNull { addr ->
            if (!addr.startsWith("unix:")) null
            else addr.removePrefix("unix:").split(',')
                .firstOrNull { it.startsWith("path=") }
                ?.removePrefix("path=")?.let { decodePercent(it) }
        } ?: return false
        // Kept outside runCatching so that a socket opened before a failed connect or handshake
        // can still be closed in the failure branch.
        var opened: SocketChannel? = null
        return runCatching {
            val ch = SocketChannel.open(StandardProtocolFamily.UNIX).also { opened = it }
            ch.connect(UnixDomainSocketAddress.of(path))
            authenticate(ch)
            // Must be set before the first sendMessage, because sendMessage silently drops
            // messages while channel is null.
            channel = ch
            // Hello lets the bus assign us a unique name.
            sendMessage(DBusMessage.createMethodCall(
                serial = 0, destination = "org.freedesktop.DBus",
                path = "/org/freedesktop/DBus",
                iface = "org.freedesktop.DBus", member = "Hello",
            ))
            // Checked after Hello so that RequestName follows it on the wire; setTrack returned
            // early before the connection and left the name unclaimed.
            track?.let { updateBusName(true) }   // a book preceded the connection
            // Started last, so the reader never sees a half-initialised state; the handshake above
            // already consumed the text lines, so this thread only sees binary messages.
            reader = Thread({ readMessages(ch) }, "MPRIS").apply { isDaemon = true }.also { it.start() }
            true
        }.getOrElse { runCatching { opened?.close() }; channel?.close(); channel = null; false }
    }

    /** Called when the open book changes. Pass null when nothing is playing. */
    fun setTrack(value: NowPlaying?) {
        // Captured before the overwrite so the old and new property maps can be compared further
        // down.
        val previous = track
        track = value
        // With no connection nothing is sent, but the stored track is still picked up by connect.
        if (channel == null) return
        if (value == null) {
            // A null track drops the name so desktop controls hide the player, instead of showing
            // a stopped entry.
            if (ownsName) updateBusName(false)
        } else if (!ownsName) {
            updateBusName(true)
        } else {
            previous?.let { prev ->
                val oldProps = buildPlayerProperties(prev)
                val newProps = buildPlayerProperties(value)
                // Position is left out because it changes continuously and clients are expected to
                // poll it; for example, a play-to-pause change sends only PlaybackStatus.
                val changed = newProps.filter { (k, v) -> k != "Position" && oldProps[k] != v }
                if (changed.isNotEmpty()) {
                    sendMessage(DBusMessage.createSignal(0, "/org/mpris/MediaPlayer2", "org.freedesktop.DBus.Properties",
                        "PropertiesChanged", "sa{sv}as",
                        listOf("org.mpris.MediaPlayer2.Player", changed, emptyList<String>())))
                }
            }
        }
    }

    // The name is not released explicitly; only the socket is closed, and clearing channel makes
    // the reader loop's identity check fail.
    override fun close() {
        runCatching { channel?.close() }
        channel = null
        ownsName = false
    }

    private fun updateBusName(acquire: Boolean) {
        // Set before sending, so the flag reflects the intent even if the write fails silently in
        // sendMessage.
        ownsName = acquire
        val method = if (acquire) "RequestName" else "ReleaseName"
        val sig = if (acquire) "su" else "s"
        // 4 = DBUS_NAME_FLAG_DO_NOT_QUEUE
        val args = if (acquire) listOf("org.mpris.MediaPlayer2.garrelia", 4L)
        else listOf("org.mpris.MediaPlayer2.garrelia")
        // The reply carrying the request result is not awaited; the reader thread ignores non-call
        // messages, so a refusal goes unnoticed.
        sendMessage(DBusMessage.createMethodCall(
            serial = 0, destination = "org.freedesktop.DBus",
            path = "/org/freedesktop/DBus",
            iface = "org.freedesktop.DBus", member = method,
            signature = sig, body = args,
        ))
    }

    // Returns the serial assigned to the message, or 0 when not connected; the serial 0 given by
    // callers is a placeholder replaced here.
    private fun sendMessage(msg: DBusMessage): Int {
        val ch = channel ?: return 0
        // Allocating the serial and writing under one lock keeps serials in increasing order on
        // the wire and stops two threads' bytes from interleaving.
        synchronized(writeLock) {
            val n = serial.incrementAndGet()
            val buf = ByteBuffer.wrap(msg.copy(serial = n).toBytes())
            // Write errors are swallowed, so a broken connection shows up only when the reader's
            // next parse fails.
            runCatching { while (buf.hasRemaining()) ch.write(buf) }
            return n
        }
    }

    // Runs before the reader thread exists, so this method owns the socket for the line-based
    // exchange.
    private fun authenticate(ch: SocketChannel) {
        // The protocol requires a single nul byte before any authentication command.
        writeLine(ch, "\u0000")
        // EXTERNAL sends the UID as hex of its decimal text: UID "1000" has bytes 0x31 0x30 0x30
        // 0x30, giving "31303030".
        val hex = userId()?.toByteArray()?.joinToString("") { "%02x".format(it) }
        if (hex != null) writeLine(ch, "AUTH EXTERNAL $hex\r\n") else writeLine(ch, "AUTH EXTERNAL\r\n")
        val reply = readLine(ch)
        // Without a UID, the bus may answer with DATA, which an empty DATA line accepts; either
        // way the final reply must start with OK.
        val ok = if (reply.startsWith("DATA")) { writeLine(ch, "DATA\r\n"); readLine(ch) } else reply
        if (!ok.startsWith("OK")) error("D-Bus: not signed in ($ok)")
        // After BEGIN, the stream switches to binary messages, which is why the reader thread is
        // started only after this call.
        writeLine(ch, "BEGIN\r\n")
    }

    /** Serves incoming method calls until the channel closes. */
    private fun readMessages(ch: SocketChannel) {
        // Adapts the channel to the pull-style reader DBusMessage.parse consumes, blocking until
        // exactly n bytes arrive.
        val r: (Int) -> ByteArray = { n -> readBytes(ch, n) }
        // Identity comparison lets close or a later reconnect stop this loop even though the old
        // thread cannot be interrupted directly.
        while (channel === ch) {
            // Any parse failure, including the channel being closed under a blocked read, ends the
            // loop for good; there is no reconnect.
            val msg = runCatching { DBusMessage.parse(r) }.getOrNull() ?: break
            // Type 1 is METHOD_CALL; replies, errors and signals from the bus are read and
            // dropped. Handler exceptions are swallowed so one bad call does not stop the loop.
            if (msg.type == 1) runCatching { handleCall(msg) }
        }
    }

    private fun handleCall(c: DBusMessage) {
        // Flag bit 1 is NO_REPLY_EXPECTED, so sender is true when the caller wants an answer;
        // reply and replyError check it.
        val sender = (c.flags and 1) == 0
        when (c.iface to c.member) {
            "org.freedesktop.DBus.Properties" to "Get" -> {
                // A body that is not two strings throws here; the exception is caught in
                // readMessages and no reply is sent.
                val args = c.body.map { it!! as String }
                val iface = args[0]; val prop = args[1]
                // An unknown interface yields an empty map, so it is reported as an unknown
                // property rather than an unknown interface.
                val v = getInterfaceProperties(iface)[prop]
                if (v == null) replyError(sender, c, "org.freedesktop.DBus.Error.UnknownProperty",
                    "No property $prop on $iface")
                else reply(sender, c, "v", listOf(v))
            }
            "org.freedesktop.DBus.Properties" to "GetAll" ->
                reply(sender, c, "a{sv}", listOf(getInterfaceProperties(c.body[0]!! as String)))
            "org.freedesktop.DBus.Properties" to "Set" ->
                reply(sender, c, "", emptyList())   // acknowledge; no settable props
            "org.freedesktop.DBus.Introspectable" to "Introspect" ->
                reply(sender, c, "s", listOf(INTROSPECTION_XML))
            "org.freedesktop.DBus.Peer" to "Ping" ->
                reply(sender, c, "", emptyList())
            "org.freedesktop.DBus.Peer" to "GetMachineId" ->
                reply(sender, c, "s", listOf(
                    runCatching { File("/etc/machine-id").readText().trim() }.getOrDefault("")))
            "org.mpris.MediaPlayer2" to "Raise" -> runAndReply(sender, c) { it.raise() }
            "org.mpris.MediaPlayer2" to "Quit" -> reply(sender, c, "", emptyList())
            "org.mpris.MediaPlayer2.Player" to "Play" -> runAndReply(sender, c) { it.play() }
            "org.mpris.MediaPlayer2.Player" to "Pause" -> runAndReply(sender, c) { it.pause() }
            "org.mpris.MediaPlayer2.Player" to "PlayPause" -> runAndReply(sender, c) { it.playPause() }
            "org.mpris.MediaPlayer2.Player" to "Stop" -> runAndReply(sender, c) { it.stop() }
            "org.mpris.MediaPlayer2.Player" to "Next" -> runAndReply(sender, c) { it.next() }
            "org.mpris.MediaPlayer2.Player" to "Previous" -> runAndReply(sender, c) { it.previous() }
            "org.mpris.MediaPlayer2.Player" to "Seek" -> {
                // MPRIS offsets are microseconds: an Offset of 5_000_000 becomes 5.0 seconds, and
                // a negative one seeks back.
                val seconds = (c.body[0]!! as Long).toDouble() / 1_000_000.0
                runAndReply(sender, c) { seekBy(it, seconds) }
                // Sent after runAndReply has returned, so with the default blocking dispatcher the
                // position read by emitSeeked already reflects the seek.
                emitSeeked()
            }
            "org.mpris.MediaPlayer2.Player" to "SetPosition" -> {
                // The track path is compared inside seekTo against the track captured on the next
                // lines, so a request aimed at a book that has since changed is ignored.
                val trackObj = (c.body[0]!! as DBusPath).value
                val seconds = (c.body[1]!! as Long).toDouble() / 1_000_000.0
                val current = track
                runAndReply(sender, c) { seekTo(current, trackObj, seconds, it) }
                emitSeeked()
            }
            "org.mpris.MediaPlayer2.Player" to "OpenUri" -> reply(sender, c, "", emptyList())
            else -> replyError(sender, c, "org.freedesktop.DBus.Error.UnknownMethod",
                "No method ${c.member} on ${c.iface}")
        }
    }

    // Emitted even when the seek was refused, so clients then receive the unchanged position.
    private fun emitSeeked() = sendMessage(DBusMessage.createSignal(
        0, "/org/mpris/MediaPlayer2", "org.mpris.MediaPlayer2.Player", "Seeked", "x",
        listOf((player.position * 1_000_000.0).toLong())))

    // Player properties are rebuilt on each query, with Position appended live: a position of 12.5
    // seconds is reported as 12_500_000 microseconds.
    private fun getInterfaceProperties(iface: String): Map<String, DBusVariant> = when (iface) {
        "org.mpris.MediaPlayer2" -> linkedMapOf(
            "CanQuit" to DBusVariant("b", false),
            "CanRaise" to DBusVariant("b", true),
            "HasTrackList" to DBusVariant("b", false),
            "Identity" to DBusVariant("s", "Calibre Reader"),
            "DesktopEntry" to DBusVariant("s", "calibre-reader"),
            "SupportedUriSchemes" to DBusVariant("as", emptyList<String>()),
            "SupportedMimeTypes" to DBusVariant("as", emptyList<String>()),
        )
        "org.mpris.MediaPlayer2.Player" -> buildPlayerProperties(track) +
            ("Position" to DBusVariant("x", (player.position * 1_000_000.0).toLong()))
        else -> emptyMap()
    }

    // A linked map keeps key order stable, and setTrack diffs two of these maps key by key, so
    // every key must be present whether t is null or not.
    private fun buildPlayerProperties(t: NowPlaying?): Map<String, DBusVariant> = linkedMapOf(
        "PlaybackStatus" to DBusVariant("s",
            when {
                t == null -> "Stopped"
                t.playing -> "Playing"
                else -> "Paused"
            }),
        "LoopStatus" to DBusVariant("s", "None"),
        "Rate" to DBusVariant("d", t?.rate ?: 1.0),
        "MinimumRate" to DBusVariant("d", 0.5),
        "MaximumRate" to DBusVariant("d", 3.0),
        "Shuffle" to DBusVariant("b", false),
        "Metadata" to DBusVariant("a{sv}", buildMetadata(t)),
        "Volume" to DBusVariant("d", 1.0),
        "CanGoNext" to DBusVariant("b", t?.canGoNext ?: false),
        "CanGoPrevious" to DBusVariant("b", t?.canGoPrevious ?: false),
        "CanPlay" to DBusVariant("b", t != null),
        "CanPause" to DBusVariant("b", t != null),
        "CanSeek" to DBusVariant("b", t?.canSeek ?: false),
        "CanControl" to DBusVariant("b", true),
    )

    private fun buildMetadata(t: NowPlaying?): Map<String, DBusVariant> {
        // With no track, the metadata holds only the NoTrack path, since MPRIS expects a track id
        // to always be present.
        if (t == null) return linkedMapOf(
            "mpris:trackid" to DBusVariant("o", DBusPath("/org/mpris/MediaPlayer2/TrackList/NoTrack")))
        return buildMap {
            put("mpris:trackid", DBusVariant("o", DBusPath(trackObjectPath(t.id))))
            // Zero or negative length means unknown and the key is omitted; 90.0 seconds becomes
            // 90_000_000.
            if (t.length > 0.0) put("mpris:length", DBusVariant("x", (t.length * 1_000_000.0).toLong()))
            put("xesam:title", DBusVariant("s", t.title))
            t.album?.let { put("xesam:album", DBusVariant("s", it)) }
            if (t.artists.isNotEmpty()) put("xesam:artist", DBusVariant("as", t.artists))
            t.artUrl?.let { put("mpris:artUrl", DBusVariant("s", it)) }
        }
    }

    private fun seekBy(p: MediaCallbacks, deltaSeconds: Double) {
        // Clamped at zero but not at the track length, so a large forward offset is passed on to
        // the callback unchanged.
        if (track?.canSeek == true) p.seek((p.position + deltaSeconds).coerceAtLeast(0.0))
    }

    /** Seeks to an absolute position, only if [trackObj] still names the given track and the position is in range. */
    private fun seekTo(t: NowPlaying?, trackObj: String, seconds: Double, p: MediaCallbacks) {
        // Every condition must hold; for example, with length 300.0, SetPosition at 301 seconds is
        // ignored, while a track of unknown length (length ≤ 0) accepts any non-negative position.
        if (t != null && t.canSeek && trackObj == trackObjectPath(t.id) && seconds >= 0.0 &&
            (t.length <= 0.0 || seconds <= t.length)
        ) {
            p.seek(seconds)
        }
    }

    private inline fun runAndReply(sender: Boolean, c: DBusMessage, crossinline block: (MediaCallbacks) -> Unit) {
        // Blocks the reader thread until the callback finishes when the default dispatcher is
        // used, so the reply reports completion and no new calls are read meanwhile.
        dispatcher { block(player) }
        reply(sender, c, "", emptyList())
    }

    private fun reply(sender: Boolean, c: DBusMessage, sig: String, vals: List<Any>) {
        // A caller that set NO_REPLY_EXPECTED gets nothing, even on success.
        if (!sender) return
        sendMessage(DBusMessage.createMethodReturn(0, c, sig, vals))
    }

    private fun replyError(sender: Boolean, c: DBusMessage, name: String, msg: String) {
        if (!sender) return
        sendMessage(DBusMessage.createError(0, c, name, msg))
    }

    companion object {
        /**
         * Reads one byte at a time so that no bytes beyond the newline are consumed; if the reply
         * and the first binary data arrived together, a larger buffer would swallow part of that
         * binary stream.
         */
        private fun readLine(ch: SocketChannel): String {
            val sb = StringBuilder()
            val b = ByteBuffer.allocate(1)
            while (true) {
                b.clear()
                val n = ch.read(b)
                // Zero bytes can only occur in non-blocking mode; -1 at end of stream is treated
                // as a closed bus as well.
                if (n != 1) error("D-Bus: the bus closed")
                val c = b.get(0).toInt().toChar()
                if (c == '\n') return sb.toString().trimEnd('\r')
                sb.append(c)
            }
        }

        /**
         * Loops until n bytes arrive, since a single read on a stream socket may return fewer.
         */
        private fun readBytes(ch: SocketChannel, n: Int): ByteArray {
            val buf = ByteBuffer.allocate(n)
            while (buf.hasRemaining()) { if (ch.read(buf) < 0) error("D-Bus: the bus closed") }
            return buf.array()
        }

        private fun writeLine(ch: SocketChannel, text: String) {
            val buf = ByteBuffer.wrap(text.toByteArray())
            while (buf.hasRemaining()) ch.write(buf)
        }

        /**
         * Stable per-book MPRIS object path for `mpris:trackid`. Bytes outside
         * `[A-Za-z0-9]` are written as `_xx` hex so the path stays valid.
         */
        fun trackObjectPath(trackId: String): String {
            // Each UTF-8 byte outside ASCII letters and digits becomes `_` plus two hex digits:
            // "a-b" gives "/com/garrelia/track/a_2db", and an empty id gives ".../none".
            val escaped = trackId.toByteArray().joinToString("") { b ->
                val c = b.toInt() and 0xFF
                if (c.toChar().isLetterOrDigit() && c < 128) c.toChar().toString() else "_%02x".format(c)
            }
            return "/com/garrelia/track/${escaped.ifEmpty { "none" }}"
        }

        /** Returns our numeric UID via `UnixSystem` reflection, falling back to `id -u`. */
        private fun userId(): String? = runCatching {
            // Reflection avoids a compile-time dependency on a JDK-internal class that may be
            // absent; the `id -u` process is the fallback.
            val sys = Class.forName("com.sun.security.auth.module.UnixSystem").getDeclaredConstructor().newInstance()
            sys.javaClass.getMethod("getUid").invoke(sys).toString()
        }.getOrElse {
            runCatching {
                ProcessBuilder("id", "-u").start().inputStream.bufferedReader().readText().trim()
                    .takeIf { it.isNotEmpty() }
            }.getOrNull()
        }

        /** Session bus address from the environment, or the runtime-dir socket if it exists. */
        fun busAddress(env: (String) -> String? = System::getenv): String? {
            // A blank variable is treated as unset and falls through to the runtime-directory
            // socket.
            env("DBUS_SESSION_BUS_ADDRESS")?.takeIf { it.isNotBlank() }?.let { return it }
            val xdg = env("XDG_RUNTIME_DIR") ?: return null
            return File(xdg, "bus").takeIf { it.exists() }?.let { "unix:path=${it.path}" }
        }

        /**
         * Decodes `%xx` escapes that D-Bus addresses use for reserved characters, so `%2F` becomes
         * `/`; each escape maps to one character, not to a UTF-8 byte sequence.
         */
        private fun decodePercent(text: String): String =
            text.replace(Regex("%([0-9a-fA-F]{2})")) { m ->
                m.groupValues[1].toInt(16).toChar().toString()
            }

        /** XML introspection for the interfaces we actually implement. */
        private const val INTROSPECTION_XML = """<!DOCTYPE node PUBLIC "-//freedesktop//DTD D-BUS Object Introspection 1.0//EN" "http://www.freedesktop.org/standards/dbus/1.0/introspect.dtd">
<node>
  <interface name="org.freedesktop.DBus.Introspectable"><method name="Introspect"><arg name="data" type="s" direction="out"/></method></interface>
  <interface name="org.freedesktop.DBus.Peer"><method name="Ping"/><method name="GetMachineId"><arg name="id" type="s" direction="out"/></method></interface>
  <interface name="org.freedesktop.DBus.Properties">
    <method name="Get"><arg name="interface" type="s" direction="in"/><arg name="name" type="s" direction="in"/><arg name="value" type="v" direction="out"/></method>
    <method name="GetAll"><arg name="interface" type="s" direction="in"/><arg name="properties" type="a{sv}" direction="out"/></method>
    <method name="Set"><arg name="interface" type="s" direction="in"/><arg name="name" type="s" direction="in"/><arg name="value" type="v" direction="in"/></method>
    <signal name="PropertiesChanged"><arg name="interface" type="s"/><arg name="changed" type="a{sv}"/><arg name="invalidated" type="as"/></signal>
  </interface>
  <interface name="org.mpris.MediaPlayer2">
    <method name="Raise"/><method name="Quit"/>
    <property name="CanQuit" type="b" access="read"/><property name="CanRaise" type="b" access="read"/>
    <property name="HasTrackList" type="b" access="read"/><property name="Identity" type="s" access="read"/>
    <property name="DesktopEntry" type="s" access="read"/><property name="SupportedUriSchemes" type="as" access="read"/>
    <property name="SupportedMimeTypes" type="as" access="read"/>
  </interface>
  <interface name="org.mpris.MediaPlayer2.Player">
    <method name="Next"/><method name="Previous"/><method name="Pause"/><method name="PlayPause"/><method name="Stop"/><method name="Play"/>
    <method name="Seek"><arg name="Offset" type="x" direction="in"/></method>
    <method name="SetPosition"><arg name="TrackId" type="o" direction="in"/><arg name="Position" type="x" direction="in"/></method>
    <method name="OpenUri"><arg name="Uri" type="s" direction="in"/></method>
    <signal name="Seeked"><arg name="Position" type="x"/></signal>
    <property name="PlaybackStatus" type="s" access="read"/><property name="LoopStatus" type="s" access="readwrite"/>
    <property name="Rate" type="d" access="readwrite"/><property name="Shuffle" type="b" access="readwrite"/>
    <property name="Metadata" type="a{sv}" access="read"/><property name="Volume" type="d" access="readwrite"/>
    <property name="Position" type="x" access="read"/><property name="MinimumRate" type="d" access="read"/>
    <property name="MaximumRate" type="d" access="read"/><property name="CanGoNext" type="b" access="read"/>
    <property name="CanGoPrevious" type="b" access="read"/><property name="CanPlay" type="b" access="read"/>
    <property name="CanPause" type="b" access="read"/><property name="CanSeek" type="b" access="read"/>
    <property name="CanControl" type="b" access="read"/>
  </interface>
</node>"""
    }
}
