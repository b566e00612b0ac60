package com.garrelia.desktop

import com.garrelia.core.marian.ModelCatalog
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Two books read side by side in different languages: the translation model a pair needs is
 * offered once, the reader can decline it for good, and the notice says when the pair can't be
 * fetched. Nothing here downloads: the models are either absent or made by the test.
 */
class TranslationOfferTest {
    private val dir: File = Files.createTempDirectory("translation").toFile()
    private val manager = TranslationManager(dir, CoroutineScope(Dispatchers.Default))

    /** The files of [pair]'s model, empty: present as far as the catalog can tell, but unusable. */
    private fun placeModel(pair: String) {
        val model = ModelCatalog.models.first { it.pair == pair }
        val folder = ModelCatalog.getModelDir(model, dir).apply { mkdirs() }
        model.metadata.keys.forEach { File(folder, it).writeText("") }
    }

    @Test
    fun `a pair whose model is missing is offered, and a declined pair is not offered again`() = runBlocking<Unit> {
        val books = BookRepository(manager)
        assertEquals(listOf(null, null), books.translate(listOf("Good morning.", "Good night."), "en", "zh-Hans"))
        val wanted = assertNotNull(books.wanted)
        assertEquals("en" to "zh-Hans", wanted.from to wanted.into)
        assertEquals("en-zh", wanted.model.pair)
        assertTrue(books.promptMessage!!.contains("150"), books.promptMessage)

        books.dismiss()
        assertNull(books.wanted)
        books.translate(listOf("Good morning."), "en", "zh-Hans")
        assertNull(books.wanted)
        // The pair has a direction: the other way round is still offered.
        books.translate(listOf("早上好。"), "zh-Hans", "en")
        assertEquals("zh-en", books.wanted?.model?.pair)
    }

    @Test
    fun `a pair no model translates gives empty lines and offers nothing`() = runBlocking<Unit> {
        val books = BookRepository(manager)
        assertEquals(listOf<String?>(null), books.translate(listOf("Bonjour."), "fr", "de"))
        assertNull(books.wanted)
        assertIs<LookupResult.Unavailable>(manager.translate("Bonjour", "fr", "de"))
        assertIs<LookupResult.NeedsModel>(manager.translate("morning", "en", "zh-Hans"))
    }

    @Test
    fun `the side-by-side notice shows only for a missing model that can't be fetched`() = runBlocking<Unit> {
        val offline = BookRepository(manager) { false }
        val notice = offline.checkAndPrompt(setOf("en"), setOf("zh-Hans"), "Left Book", "Right Book")
        assertTrue(notice!!.contains("Left Book") && notice.contains("English"), notice)
        // A shared language needs no translation; a reachable server can fetch the model.
        assertNull(offline.checkAndPrompt(setOf("en", "de"), setOf("en"), "Left Book", "Right Book"))
        assertNull(BookRepository(manager) { true }.checkAndPrompt(setOf("en"), setOf("zh-Hans"), "Left Book", "Right Book"))
        // With the model on the computer there is nothing to tell.
        placeModel("en-zh")
        assertNull(offline.checkAndPrompt(setOf("en"), setOf("zh-Hans"), "Left Book", "Right Book"))
    }

    @Test
    fun `a damaged model translates nothing instead of failing, and can be removed`() = runBlocking<Unit> {
        placeModel("en-zh")
        val model = manager.installedModels().single()
        assertEquals("en-zh", model.pair)
        val books = BookRepository(manager)
        assertEquals(listOf<String?>(null), books.translate(listOf("Good morning."), "en", "zh-Hans"))
        assertNull(books.wanted)
        assertIs<LookupResult.Failed>(manager.translate("morning", "en", "zh-Hans"))

        manager.delete(model)
        assertTrue(manager.installedModels().isEmpty())
        assertTrue(!ModelCatalog.getModelDir(model, dir).exists())
    }
}
