/*
 * Tests the RAR 5 reader against resource archives. It walks the headers one at a time and
 * compares a SHA-256 of each file member's extracted bytes with a known value. readAll drives the
 * reader: it calls nextHeader, optionally calls extract for that member, and stops when nextHeader
 * returns null. Other tests cover a solid archive read after skipped members, an encrypted member,
 * and files damaged in the data, in a header or in the signature.
 */
package com.garrelia.core.archive

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The archives under src/test/resources/com/garrelia/core/archive were written for these tests
 * and checked with unrar: comic.cbr (stored and compressed members, a folder, tables kept across
 * blocks), features.rar (distances past 256 KiB, repeated distances, the E8E9, delta and ARM
 * filters), solid.rar (a solid run) and locked.rar (a member marked encrypted).
 */
class Rar5ReaderTest {
    private val dir: File = Files.createTempDirectory("formats-rar5").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    private fun fixture(name: String): File =
        File(dir, name).apply { writeBytes(Rar5ReaderTest::class.java.getResourceAsStream("/com/garrelia/core/archive/$name")!!.readBytes()) }

    /**
     * %02x on a Byte formats a negative value as unsigned, so each byte gives exactly two
     * lowercase hex digits, as in the expected strings.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Every file member's name and the SHA-256 of its data, skipping those [skip] names. */
    private fun readAll(file: File, skip: (String) -> Boolean = { false }): Map<String, String> {
        val found = LinkedHashMap<String, String>()
        Rar5Reader(file).use { reader ->
            while (true) {
                // A null header marks the end of the archive.
                val header = reader.nextHeader() ?: break
                // Folders and skipped members get no extract call, and the loop goes straight on
                // to the next header.
                if (!header.isFile || skip(header.name)) continue
                val out = ByteArrayOutputStream()
                reader.extract(out)
                // The byte count is checked against the size the header declares, before the hash
                // is taken.
                assertEquals(header.size, out.size().toLong(), header.name)
                found[header.name] = sha256(out.toByteArray())
            }
        }
        return found
    }

    @Test
    fun `a comic archive gives its pages`() {
        assertEquals(
            mapOf(
                "Comic/page10.png" to "39ef6d88528b5d29893102d77217941fbffd9c06082d62e902e1c3f393642307",
                "Comic/page2.png" to "6137d50d33543f685f83b0d54601a009c093451127a6e034079158e2f023e0f8",
                "Comic/page1.png" to "2ae90f5c7d1896ca0c342cd035ee638f366530048e561b16f2c6e373128adf08",
                "Comic/info.txt" to "e27f30e4bbb5f372c65923b45bc6583d74c3b484efe50f244bfe1cb860b7da2f",
            ),
            readAll(fixture("comic.cbr")),
        )
    }

    @Test
    fun `long distances, repeated distances and filters unpack exactly`() {
        assertEquals(
            mapOf(
                "long.bin" to "26cef384385ac3c6dca62e71c2b9194873c845b1d9b868c1cc054bde4ef1d7ac",
                "program.bin" to "26da79901fcd7bf9b32f81f171cb9856a3256634a6879da8fe17e6e0e748fe63",
            ),
            readAll(fixture("features.rar")),
        )
    }

    @Test
    fun `a solid member unpacks after members that were skipped`() {
        // The predicate skips every member except c.txt. In a solid run c.txt is packed with the
        // data of the earlier members, so its hash matches only if the reader still works through
        // what readAll skips.
        assertEquals(
            mapOf("c.txt" to "2a1068967b8cd022c6935835f80a396ab9ca7760e03db629990f424c4e6cb6a2"),
            readAll(fixture("solid.rar")) { it != "c.txt" },
        )
    }

    @Test
    fun `a locked member is reported and not unpacked`() {
        Rar5Reader(fixture("locked.rar")).use { reader ->
            val header = reader.nextHeader()!!
            assertEquals("secret.txt", header.name)
            assertTrue(header.isEncrypted)
            // The header already reports encryption, and extract throws Rar5LockedException
            // instead of writing any output.
            assertFailsWith<Rar5Reader.Rar5LockedException> { reader.extract(ByteArrayOutputStream()) }
            // After the refusal the reader moves past the member, and locked.rar has nothing more,
            // so the next header is null.
            assertNull(reader.nextHeader())
        }
    }

    @Test
    fun `damage is found in the data and in the headers`() {
        val archive = fixture("features.rar")
        val bytes = archive.readBytes()
        // A byte well inside long.bin's packed data.
        val dataDamaged = File(dir, "data.rar").apply { writeBytes(bytes.copyOf().also { it[400] = (it[400] + 1).toByte() }) }
        // Raising the byte at offset 400 by one must surface from readAll as an IOException.
        assertFailsWith<IOException> { readAll(dataDamaged) }
        // A byte of the first member's name, covered by its header CRC.
        val headerDamaged = File(dir, "header.rar").apply {
            // Decoding as ISO-8859-1 maps each byte to one char, so the string index equals the
            // byte offset, and the name's first letter is replaced with L.
            writeBytes(bytes.copyOf().also { val at = String(it, Charsets.ISO_8859_1).indexOf("long.bin"); it[at] = 'L'.code.toByte() })
        }
        // Header damage must be caught by nextHeader itself, before any member data is read.
        assertFailsWith<IOException> { Rar5Reader(headerDamaged).use { it.nextHeader() } }
        val notRar = File(dir, "old.rar").apply { writeBytes("Rar!\u001A\u0007\u0000".toByteArray() + ByteArray(32)) }
        // A file made of these signature bytes followed by 32 zero bytes is refused by the
        // constructor with an IOException.
        assertFailsWith<IOException> { Rar5Reader(notRar) }
    }
}
