/*
 * Tests the reading helpers end to end: BookAssistant reads a two-chapter in-memory book and asks
 * a model loaded by ReadingHelper. The first test writes a tiny model folder itself. Its tokenizer
 * has one token per byte plus one token holding the whole reply, and its lookup table only ever
 * leads from a line break to that reply and then to the stop token. The panel's own request and
 * question functions run with plain state holders, their job is joined, and the states are then
 * read back. The second test fetches the manifest and model from the mirror instead and expects
 * loading to fail.
 */
package com.garrelia.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.assistant.AssistantModels
import com.garrelia.core.assistant.AssistantWording
import com.garrelia.core.assistant.BookAssistant
import com.garrelia.core.assistant.ReadingHelperManifest
import com.garrelia.core.assistant.ReadingPoint
import com.garrelia.core.assistant.ReadingSource
import com.garrelia.core.assistant.WhoIsWho
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.BookChapter
import com.garrelia.core.epub.HelpResource
import com.garrelia.core.epub.TocEntry
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.voices.OnnxModels
import com.garrelia.stubs.WebStandIns
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/**
 * The reading helpers as the reader's panel runs them: [BookAssistant] over a book's pages, answered
 * by the reading helpers' model through [ReadingHelper]; the model is made by the test, or fetched
 * from the web stand-ins' mirror.
 */
class ReadingHelpersTest {
    companion object {
        @JvmStatic @BeforeAll fun point() = WebStandIns.point()
        @JvmStatic @AfterAll fun restore() = WebStandIns.restore()
    }

    private val dir: File = Files.createTempDirectory("reading-helper").toFile()
    /**
     * Handed to ReadingHelper as its background scope; the tests' own calls run under runBlocking.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * The recap status must contain the SUMMARY line, and the PEOPLE line gives the single name
     * and role pair. Explain and questions return this text unchanged.
     */
    private val reply = "SUMMARY:\nAnn sails the sea.\nPEOPLE:\nAnn: a sailor"

    /** Two chapters about Ann. */
    private class Voyage : Book {
        override val name = "The Voyage"
        override val spine = listOf(BookChapter("a.xhtml"), BookChapter("b.xhtml"))
        override val toc = emptyList<TocEntry>()
        override fun getResource(path: String): HelpResource? {
            // Any path other than "a.xhtml" gets the second chapter's text. Only that text
            // mentions the lighthouse, which the question test relies on.
            val text = if (path == "a.xhtml") "Ann went down to the harbour at dawn. The boat was waiting for her."
            else "Ann sailed out past the lighthouse. The wind rose and the sea turned grey."
            return HelpResource("<html><body><p>$text</p></body></html>".toByteArray(), "application/xhtml+xml")
        }
    }

    /**
     * A model folder as the download leaves it: a one-layer language model whose next token depends
     * on the last one only. After a line break it writes [reply] as one token, then stops.
     */
    private fun placeModel() {
        val folder = File(AssistantModels.modelsDir(dir), "reading-helper-gemma4-e2b-q4").apply { mkdirs() }
        // The byte-level alphabet the tokenizer maps each byte to.
        val printable = (33..126) + (161..172) + (174..255)
        var next = 0
        // Token ids 0..255 are the byte values themselves, so any text can be tokenized without
        // merges.
        val byteChars = (0..255).map { b -> if (b in printable) b.toChar() else (256 + next++).toChar() }
        val vocab = byteChars.mapIndexed { id, c -> "\"${c.toString().json()}\": $id" } +
            "\"${reply.toByteArray().joinToString("") { byteChars[it.toInt() and 0xFF].toString() }.json()}\": 256"
        File(folder, "tokenizer.json").writeText(
            """{"model": {"vocab": {${vocab.joinToString(", ")}}, "merges": []},
               "added_tokens": [{"id": 257, "content": "<|im_start|>"}, {"id": 258, "content": "<|im_end|>"}]}""",
        )
        // 259 rows and columns cover ids 0..258. Row a holds the scores for the token after a.
        // Only two cells are set: line break (byte token 10) leads to the reply token, and the
        // reply leads to token 258, the stop string named in helper.json.
        val table = Array(259) { FloatArray(259) }
        table['\n'.code][256] = 5f
        table[256][258] = 5f
        File(folder, "model.onnx").writeBytes(OnnxModels.lookup(table, "input_ids", "logits"))
        File(folder, "helper.json").writeText("""{"name": "Tiny", "stops": ["<|im_end|>"], "repetition": 1.0}""")
    }

    private fun String.json() = buildString { this@json.forEach { c -> if (c == '"' || c == '\\') append('\\').append(c) else append("\\u%04x".format(c.code)) } }

    /**
     * assertNotNull fails the test at once if the helper has loaded no model. The reading source
     * is made only when the assistant asks for it.
     */
    private fun assistant(helper: ReadingHelper) = BookAssistant(
        "book", "The Voyage", "1", assertNotNull(helper.assistant), File(dir, "Notes"), AssistantWording.current(),
    ) { ReadingSource.create(PageTextCache(Voyage(), listOf("en"))) }

    /** What the panel shows after [mode] has run with [words] chosen at [point]. */
    private class Shown(val status: String, val people: List<WhoIsWho>, val error: String?)

    /**
     * Invokes the panel's request function with these holders in this scope. It leaves its work in
     * job, which is joined when set, so the states are final when read.
     */
    private fun run(assistant: BookAssistant, mode: AssistantMode, point: ReadingPoint, words: String = ""): Shown = runBlocking {
        val job = mutableStateOf<Job?>(null)
        val status = mutableStateOf("")
        val people = mutableStateOf(mutableListOf<WhoIsWho>())
        val error = mutableStateOf<String?>(null)
        AssistantRequestLambda(assistant, false, mode, this, job, mutableStateOf(words), { point }, status, people, error)(this)
        job.value?.join()
        Shown(status.value, people.value, error.value)
    }

    @Test
    fun `the helpers recap, list the people, explain and answer from the book read so far`() {
        placeModel()
        val assistant = assistant(ReadingHelper(dir, scope))
        val soFar = ReadingPoint(1, Int.MAX_VALUE)
        val recap = run(assistant, AssistantMode.Recap, soFar)
        assertNull(recap.error)
        assertTrue(recap.status.contains("Ann sails the sea."), recap.status)
        assertEquals(listOf("Ann" to "a sailor"), run(assistant, AssistantMode.People, soFar).people.map { it.name to it.role })
        // Explain at the second chapter's start, with words chosen, shows the model's reply as it
        // came.
        assertEquals(reply, run(assistant, AssistantMode.Explain, ReadingPoint(1, 0), "Ann sailed").status)

        val exchanges = mutableStateListOf<AssistantExchange>()
        val job = mutableStateOf<Job?>(null)
        runBlocking {
            // The question goes through the same function the panel uses while the assistant is
            // idle; its job is joined before the exchanges are read.
            observeModelState(exchanges, this, mutableStateOf("Where is the lighthouse?"), mutableStateOf(BookAssistant.AssistantState.Idle), assistant, { soFar }, job)
            job.value?.join()
        }
        val asked = exchanges.single()
        assertEquals(reply, asked.answer)
        // Every source quoted for the answer must come from the second chapter, the only text
        // mentioning the lighthouse.
        assertTrue(asked.sources.isNotEmpty() && asked.sources.all { "lighthouse" in it.text }, asked.sources.toString())
        // Ask the Book only chooses the language: nothing runs before a question is asked.
        assertEquals("", run(assistant, AssistantMode.Translation, soFar).status)
    }

    @Test
    fun `the mirror's model is offered and downloads, and its stand-in files are refused when loaded`() {
        val helper = ReadingHelper(dir, scope)
        val manifest = mutableStateOf<ReadingHelperManifest?>(null)
        // On failure the helper's error message becomes the assertion's message.
        runBlocking { ManifestLoader(helper, manifest)(this) }
        val offered = assertNotNull(manifest.value, helper.errorMessage)
        assertTrue(helper.describeUpdate(offered).startsWith("Recap So Far, Who’s Who, Ask the Book and Explain"))
        runBlocking { helper.downloadModel(offered) }
        assertNull(helper.errorMessage)
        // Although the download is verified, loading the model fails, and the panel reports this
        // as its error.
        assertTrue(helper.isModelVerified)
        val shown = run(assistant(helper), AssistantMode.Recap, ReadingPoint(0, Int.MAX_VALUE))
        assertEquals("The reading helpers’ model could not be loaded.", shown.error)
    }
}
