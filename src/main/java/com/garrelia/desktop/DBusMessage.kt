/*
 * Builds and parses D-Bus wire messages. toBytes serializes the body first so its length can go
 * into the fixed header, then writes the present header fields as an a(yv) array, pads to 8 and
 * appends the body. parse reads the 16-byte fixed part, uses the fields length at offset 12 to
 * read the rest of the header, then reads the body and decodes everything in the byte order named
 * by the first byte. The factory functions set the type code and, for replies, the reply serial
 * and destination taken from the call.
 */
package com.garrelia.desktop

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A complete D-Bus message: header + optional body. */
data class DBusMessage(
    val type: Int,
    val serial: Int,
    val flags: Int = 0,
    val path: String? = null,
    val iface: String? = null,
    val member: String? = null,
    val errorName: String? = null,
    val replySerial: Int? = null,
    val destination: String? = null,
    val sender: String? = null,
    val signature: String = "",
    val body: List<Any?> = emptyList(),
) {
    fun toBytes(): ByteArray {
        // serialize body
        val bodyWriter = ByteWriter()
        // The body list is encoded only when a signature is set; otherwise it is ignored and the
        // body length is zero.
        if (signature.isNotEmpty()) bodyWriter.writeValues(signature, body)
        val bodyBytes = bodyWriter.toBytes()

        // serialize header fields array (a(yv))
        val fields = mutableListOf<Pair<Int, Any>>()
        // Field codes 1 to 8 are path, interface, member, error name, reply serial, destination,
        // sender and signature, each wrapped in a variant of its D-Bus type, and only non-null
        // fields are emitted.
        path?.let { fields += 1 to DBusVariant("o", DBusPath(it)) }
        iface?.let { fields += 2 to DBusVariant("s", it) }
        member?.let { fields += 3 to DBusVariant("s", it) }
        errorName?.let { fields += 4 to DBusVariant("s", it) }
        // The reply serial is widened to Long to be written as an unsigned 32-bit value.
        replySerial?.let { fields += 5 to DBusVariant("u", it.toLong()) }
        destination?.let { fields += 6 to DBusVariant("s", it) }
        sender?.let { fields += 7 to DBusVariant("s", it) }
        if (signature.isNotEmpty()) fields += 8 to DBusVariant("g", signature)

        val w = ByteWriter()
        // Output is always little-endian, while parse accepts either order.
        w.writeByte('l'.code)          // little-endian
        w.writeByte(type)
        w.writeByte(flags)
        w.writeByte(1)                 // protocol version
        w.writeUint32(bodyBytes.size.toLong())
        w.writeUint32(serial.toLong())
        // This starts at offset 12, so the array's length word sits where parse reads fieldsLen.
        w.writeValue("a(yv)", fields.map { listOf(it.first, it.second) })
        w.alignTo(8)                   // body starts on an 8-byte boundary

        return w.toBytes() + bodyBytes
    }

    companion object {
        /** Maximum array length allowed by the D-Bus specification. */
        private const val MAX_ARRAY_LENGTH = 1 shl 26

        /** Maximum total message length allowed by the D-Bus specification. */
        private const val MAX_MESSAGE_LENGTH = 1L shl 27

        /** Parse one complete message. [read] must return exactly n bytes (blocking). */
        fun parse(read: (Int) -> ByteArray): DBusMessage {
            // The fixed part holds the order byte, type, flags, version, body length, serial and
            // the header-fields array length.
            val fixed = read(16)
            val order = when (fixed[0].toInt().toChar()) {
                'l' -> ByteOrder.LITTLE_ENDIAN
                'B' -> ByteOrder.BIG_ENDIAN
                else -> error("D-Bus: not a message")
            }
            val bb = ByteBuffer.wrap(fixed).order(order)
            val bodyLen = bb.getInt(4)
            val fieldsLen = bb.getInt(12)
            // Checked before any allocation so that a corrupt length cannot trigger a huge read.
            if (fieldsLen < 0 || fieldsLen > MAX_ARRAY_LENGTH) error("D-Bus: invalid header fields length")
            if (bodyLen < 0) error("D-Bus: invalid body length")
            // header fields plus padding up to the next 8-byte boundary
            val headerLen = (16L + fieldsLen + 7) / 8 * 8
            // Long arithmetic keeps the sum from overflowing Int.
            if (headerLen + bodyLen > MAX_MESSAGE_LENGTH) error("D-Bus: message too long")
            val rest = read((headerLen - 16).toInt())
            val full = fixed + rest

            // The reader starts at offset 12 of the whole header, so it sees the array length
            // followed by the elements.
            val headerFields = ByteReader(full, order, 12).readValue("a(yv)") as List<*>
            val f = mutableMapOf<Int, Any?>()
            // If a code repeats, the later entry wins; unknown codes are stored but never read.
            for (entry in headerFields) {
                val code = (entry as List<*>)[0] as Int
                f[code] = (entry[1] as DBusVariant).value
            }

            val signature = (f[8] as String?) ?: ""
            // The body is consumed whenever bodyLen is positive, even without a signature, so the
            // next message starts at the right byte.
            val bodyBytes = if (bodyLen > 0) read(bodyLen) else ByteArray(0)
            val body = if (signature.isEmpty()) {
                emptyList()
            } else ByteReader(bodyBytes, order).readValues(signature)

            return DBusMessage(
                type = fixed[1].toInt(), serial = bb.getInt(8), flags = fixed[2].toInt(),
                path = (f[1] as DBusPath?)?.value, iface = f[2] as String?, member = f[3] as String?,
                errorName = f[4] as String?, replySerial = (f[5] as Long?)?.toInt(),
                destination = f[6] as String?, sender = f[7] as String?,
                signature = signature, body = body,
            )
        }

        fun createMethodCall(
            serial: Int, destination: String?, path: String, iface: String?, member: String,
            signature: String = "", body: List<Any?> = emptyList(), sender: String? = null,
            flags: Int = 0,
        ) = DBusMessage(1, serial, flags, path = path, iface = iface, member = member,
            destination = destination, sender = sender, signature = signature, body = body)

        /**
         * Type 2 with flag 1, addressed back to the caller's sender.
         */
        fun createMethodReturn(serial: Int, call: DBusMessage, signature: String, body: List<Any?>) =
            DBusMessage(2, serial, 1, replySerial = call.serial, destination = call.sender,
                signature = signature, body = body)

        /**
         * Type 4 with flag 1 and no destination.
         */
        fun createSignal(serial: Int, path: String, iface: String, member: String,
                         signature: String, body: List<Any?>) =
            DBusMessage(4, serial, 1, path = path, iface = iface, member = member,
                signature = signature, body = body)

        /**
         * Type 3 whose body is the single string message.
         */
        fun createError(serial: Int, call: DBusMessage, errorName: String, message: String) =
            DBusMessage(3, serial, 1, replySerial = call.serial, errorName = errorName,
                destination = call.sender, signature = "s", body = listOf(message))
    }
}
