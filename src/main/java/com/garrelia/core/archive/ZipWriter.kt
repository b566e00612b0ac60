/*
 * Streams files into an uncompressed ZIP archive and switches to Zip64 records when sizes or
 * offsets reach zip64Threshold. Each addFile call reads its file twice. The first pass computes
 * the CRC and size. writeEntry then writes the local header and adds a matching central directory
 * record to an in-memory buffer, and the second pass copies the bytes. Offsets come from
 * bytesWritten, so finish must run after the last entry to append the directory and end records;
 * close() alone leaves the archive without a directory.
 */
package com.garrelia.core.archive

import com.garrelia.core.export.ProgressContext
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.zip.CRC32

/** Writes a ZIP file (with Zip64 support) as STORED entries. */
class ZipWriter(target: File, private val zip64Threshold: Long = 0xFFFF_FFFFL) : Closeable {
    /**
     * A 1 MiB buffer keeps the many small header writes from reaching the file one at a time.
     */
    private val output: OutputStream = target.outputStream().buffered(1 shl 20)
    /**
     * Every header offset is taken from this counter, so any write to output that bypasses
     * writeBytes would make all later offsets wrong.
     */
    private var bytesWritten = 0L
    private val centralDirectory = ByteArrayOutputStream()
    private var entryCount = 0
    /**
     * Set by any entry that used Zip64 extra fields, which forces finish to emit the Zip64 end
     * record as well.
     */
    private var needsZip64 = false
    private var finished = false

    /** Adds a file from disk without loading the entire file into memory. */
    fun addFile(file: File, name: String, lastModified: Long? = null) {
        // First pass: no data descriptor is written, so the CRC and size must be known before the
        // local header that precedes the data.
        val checksum = Crc32Calculator()
        var size = 0L
        val buffer = ByteArray(1 shl 20)
        file.inputStream().use { input ->
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                checksum.update(buffer, 0, count)
                size += count
            }
        }
        // An explicit timestamp wins; otherwise the file time is used if positive, since zero
        // means it is unknown, and the current time is the last resort.
        val modified = lastModified
            ?: file.lastModified().takeIf { it > 0L }
            ?: System.currentTimeMillis()
        writeEntry(name = name, crc = checksum.getValue(), size = size, lastModified = modified)
        // Progress is optional; with no context every progress call is skipped.
        val progress = ProgressContext.fromCoroutine()
        progress?.addTotal(size)

        file.inputStream().use { input ->
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                writeBytes(buffer, 0, count)
                progress?.addDone(count.toLong())
            }
        }
    }

    fun finish() {
        if (finished) return
        finished = true
        // The directory starts where the last entry's data ended, so this offset must be read
        // before the directory bytes are written.
        val centralDirectoryOffset = bytesWritten
        val centralDirectoryBytes = centralDirectory.toByteArray()
        writeBytes(centralDirectoryBytes)
        val centralDirectorySize = centralDirectoryBytes.size.toLong()
        // 0xFFFF is the 16-bit marker value, so 65,535 or more entries already require the Zip64
        // record.
        val zip64 = needsZip64 ||
            entryCount >= 0xFFFF ||
            centralDirectoryOffset >= zip64Threshold ||
            centralDirectorySize >= zip64Threshold

        if (zip64) {
            val zip64EndOffset = bytesWritten
            val zip64End = LittleEndianBuffer().apply {
                writeInt(0x06064b50)
                // 44 is the length of the rest of this record: 2+2+4+4+8+8+8+8 bytes.
                writeLong(44)
                writeShort(45)
                writeShort(45)
                writeInt(0)
                writeInt(0)
                writeLong(entryCount.toLong())
                writeLong(entryCount.toLong())
                writeLong(centralDirectorySize)
                writeLong(centralDirectoryOffset)
            }
            writeBytes(zip64End.toByteArray())

            val locator = LittleEndianBuffer().apply {
                writeInt(0x07064b50)
                writeInt(0)
                writeLong(zip64EndOffset)
                // The total number of disks is 1, because the archive is a single file.
                writeInt(1)
            }
            writeBytes(locator.toByteArray())
        }

        val end = LittleEndianBuffer().apply {
            writeInt(0x06054b50)
            writeShort(0)
            writeShort(0)
            // In Zip64 mode the classic fields hold marker values, so readers take the real
            // counts, size and offset from the Zip64 record.
            val count = if (zip64) 0xFFFF else entryCount
            writeShort(count)
            writeShort(count)
            writeUnsignedInt(if (zip64) 0xFFFF_FFFFL else minOf(centralDirectorySize, 0xFFFF_FFFFL))
            writeUnsignedInt(if (zip64) 0xFFFF_FFFFL else minOf(centralDirectoryOffset, 0xFFFF_FFFFL))
            writeShort(0)
        }
        writeBytes(end.toByteArray())
        output.flush()
        output.close()
    }

    override fun close() {
        runCatching { output.close() }
    }

    private fun writeEntry(
        name: String,
        crc: Long,
        size: Long,
        lastModified: Long,
        method: Int = 0,
        compressedSize: Long? = null,
    ) {
        // Entries added after finish would land past the end record, so they are rejected.
        check(!finished) { "The archive is finished" }
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        val localHeaderOffset = bytesWritten
        val archivedSize = compressedSize ?: size
        // With the default threshold, a 5 GiB file sets useZip64. Its 32-bit size fields then hold
        // 0xFFFFFFFF, and the real values go into the extra field.
        val useZip64 = size >= zip64Threshold ||
            archivedSize >= zip64Threshold ||
            localHeaderOffset >= zip64Threshold
        if (useZip64) needsZip64 = true
        val dosDateTime = toDosDateTime(lastModified)
        val dosTime = dosDateTime.first
        val dosDate = dosDateTime.second
        val version = if (useZip64) 45 else 20
        // Bit 11 marks the name as UTF-8, which matches the encoding on the line above.
        val flags = 1 shl 11

        val local = LittleEndianBuffer().apply {
            writeInt(0x04034b50)
            writeShort(version)
            writeShort(flags)
            writeShort(method)
            writeShort(dosTime)
            writeShort(dosDate)
            writeUnsignedInt(crc)
            writeUnsignedInt(if (useZip64) 0xFFFF_FFFFL else archivedSize)
            writeUnsignedInt(if (useZip64) 0xFFFF_FFFFL else size)
            writeShort(nameBytes.size)
            // 20 extra bytes: a 2-byte ID, a 2-byte length and two 8-byte sizes.
            writeShort(if (useZip64) 20 else 0)
            writeBytes(nameBytes)
            if (useZip64) {
                // Header ID 1 is the Zip64 extended-information field. The local copy carries both
                // sizes (16 bytes).
                writeShort(1)
                writeShort(16)
                writeLong(size)
                writeLong(archivedSize)
            }
        }
        writeBytes(local.toByteArray())

        val central = LittleEndianBuffer().apply {
            writeInt(0x02014b50)
            // A high byte of 3 marks the creator as Unix, so the external attributes below are
            // read as a Unix mode.
            writeShort((3 shl 8) or version)
            writeShort(version)
            writeShort(flags)
            writeShort(method)
            writeShort(dosTime)
            writeShort(dosDate)
            writeUnsignedInt(crc)
            writeUnsignedInt(if (useZip64) 0xFFFF_FFFFL else archivedSize)
            writeUnsignedInt(if (useZip64) 0xFFFF_FFFFL else size)
            writeShort(nameBytes.size)
            // 28 is 4 header bytes plus 24 bytes for size, archived size and local header offset.
            writeShort(if (useZip64) 28 else 0)
            writeShort(0)
            writeShort(0)
            writeShort(0)
            // The upper 16 bits hold Unix mode 0100644, a regular file readable by all and
            // writable by the owner.
            writeUnsignedInt(0x81a4_0000L)
            writeUnsignedInt(if (useZip64) 0xFFFF_FFFFL else localHeaderOffset)
            writeBytes(nameBytes)
            if (useZip64) {
                writeShort(1)
                writeShort(24)
                writeLong(size)
                writeLong(archivedSize)
                writeLong(localHeaderOffset)
            }
        }
        centralDirectory.write(central.toByteArray())
        entryCount++
    }

    private fun writeBytes(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size) {
        output.write(bytes, offset, length)
        bytesWritten += length.toLong()
    }

    /**
     * ZIP fields are little-endian, so each writer emits the low byte first.
     */
    private class LittleEndianBuffer {
        private val buffer = ByteArrayOutputStream()

        /**
         * Only the low 16 bits are kept, so a larger value is silently truncated.
         */
        fun writeShort(value: Int) {
            buffer.write(value and 0xFF)
            buffer.write((value ushr 8) and 0xFF)
        }

        fun writeUnsignedInt(value: Long) {
            repeat(4) { index ->
                buffer.write(((value ushr (8 * index)) and 0xFF).toInt())
            }
        }

        /**
         * Masking turns a negative Int into its unsigned 32-bit value before the bytes are
         * written.
         */
        fun writeInt(value: Int) {
            writeUnsignedInt(value.toLong() and 0xFFFF_FFFFL)
        }

        fun writeLong(value: Long) {
            repeat(8) { index ->
                buffer.write(((value ushr (8 * index)) and 0xFF).toInt())
            }
        }

        fun writeBytes(bytes: ByteArray) {
            buffer.write(bytes)
        }

        fun toByteArray(): ByteArray = buffer.toByteArray()
    }

    companion object {
        /** Encodes a timestamp as the MS-DOS (time, date) pair used in ZIP headers. */
        fun toDosDateTime(millis: Long): Pair<Int, Int> {
            // This uses the default time zone, because DOS fields store local time with no zone.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = millis

            // Seven bits cover 1980 to 2107. An earlier year clamps to 1980 but keeps its month
            // and day.
            val year = (calendar.get(Calendar.YEAR) - 1980).coerceIn(0, 127)
            // Seconds have 2-second resolution: for example, 14:30:59 gives (14 shl 11) or (30 shl
            // 5) or 29 = 29661.
            val time = (calendar.get(Calendar.HOUR_OF_DAY) shl 11) or
                (calendar.get(Calendar.MINUTE) shl 5) or
                (calendar.get(Calendar.SECOND) / 2)
            val date = (year shl 9) or
                ((calendar.get(Calendar.MONTH) + 1) shl 5) or
                calendar.get(Calendar.DAY_OF_MONTH)
            return time to date
        }
    }

    class Crc32Calculator {
        private val crc32 = CRC32()

        fun update(bytes: ByteArray, offset: Int, length: Int) {
            crc32.update(bytes, offset, length)
        }

        /**
         * CRC32 yields an unsigned 32-bit value in a Long, which is written with writeUnsignedInt.
         */
        fun getValue(): Long = crc32.value
    }

}
