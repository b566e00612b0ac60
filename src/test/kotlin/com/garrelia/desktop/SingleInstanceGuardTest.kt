package com.garrelia.desktop

import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A second start hands its files to the copy already running instead of opening a window. */
class SingleInstanceGuardTest {
    private val folder = Files.createTempDirectory("shell-guard").toFile()
    private val guards = mutableListOf<SingleInstanceGuard>()

    @AfterTest
    fun cleanUp() {
        guards.forEach { it.close() }
        folder.deleteRecursively()
    }

    private fun guard() = SingleInstanceGuard(folder).also { guards += it }

    @Test
    fun `a second start hands its files to the first and ends`() {
        val received = LinkedBlockingQueue<List<String>>()
        assertTrue(guard().sendOrListen(emptyList(), { received.put(it) }))

        // The second start does not become the running copy: its files went to the first.
        val handedOver = guard().sendOrListen(listOf("/books/a.epub", "b c.pdf"), { error("the second start listened") }, wait = 2_000)
        assertFalse(handedOver)
        assertEquals(listOf("/books/a.epub", "b c.pdf"), received.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun `a start after the running copy ended becomes the running copy`() {
        val first = guard()
        assertTrue(first.sendOrListen(emptyList(), {}))
        first.close()
        val received = LinkedBlockingQueue<List<String>>()
        assertTrue(guard().sendOrListen(listOf("x.epub"), { received.put(it) }, wait = 500))
        // A start that becomes the running copy opens its own files; nothing was handed to it.
        assertEquals(null, received.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun `a caller without the running copy's token is not answered`() {
        val received = LinkedBlockingQueue<List<String>>()
        assertTrue(guard().sendOrListen(emptyList(), { received.put(it) }))
        // Overwrite the token another start reads, as a stale or forged instance file would.
        val instance = folder.resolve("instance.json")
        instance.writeText(instance.readText().replace(Regex("\"token\":\"[^\"]*\""), "\"token\":\"forged\""))
        assertFalse(guard().sendWithTimeout(listOf("y.epub"), 300))
        assertEquals(null, received.poll(200, TimeUnit.MILLISECONDS))
    }
}
