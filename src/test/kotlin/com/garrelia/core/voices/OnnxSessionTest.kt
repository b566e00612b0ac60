/*
 * Loads models from OnnxModels into OnnxSession and runs them. Outputs come back as TensorData
 * with values and shape, and asking for an unknown output throws. G2pModel pairs a lookup model
 * with a JSON config of graphemes and phonemes, and reads letters one by one into phonemes until
 * the end mark.
 */
package com.garrelia.core.voices

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class OnnxSessionTest {
    /**
     * y = x + x, so every input value is doubled.
     */
    private val doubler = OnnxModels.model(
        listOf(Triple("Add", listOf("x", "x"), listOf("y"))),
        listOf(OnnxModels.Value("x", OnnxModels.FLOAT, listOf(1, 3))),
        listOf(OnnxModels.Value("y", OnnxModels.FLOAT, listOf(1, 3))),
    )

    @Test
    fun `a model made in memory loads and runs`() {
        // use closes the session even when an assertion fails.
        OnnxSession(doubler, "doubler", 1).use { session ->
            val out = session.run(mapOf("x" to TensorData(floatArrayOf(1f, 2f, 3f), longArrayOf(1, 3))), listOf("y"))
            val y = out.getValue("y")
            assertContentEquals(floatArrayOf(2f, 4f, 6f), y.floatsOrEmpty())
            assertContentEquals(longArrayOf(1, 3), y.shape)
        }
    }

    @Test
    fun `asking for an output the model lacks fails`() {
        OnnxSession(doubler, "doubler", 1).use { session ->
            assertFailsWith<Exception> {
                // The model only has the output y.
                session.run(mapOf("x" to TensorData(floatArrayOf(1f, 2f, 3f), longArrayOf(1, 3))), listOf("z"))
            }
        }
    }

    @Test
    fun `the g2p model turns letters into phonemes up to the end mark`() {
        // ids: 0 pad, 1 start, 2 end, 3 c, 4 a, 5 t; each letter scores its own phoneme.
        val table = Array(6) { i -> FloatArray(6) { j -> if (i == j) 1f else 0f } }
        // The two lists share indexes, so with the identity table letter id i scores phoneme i
        // highest: c gives k, a gives æ and t gives t.
        val config = """{"graphemes":["<pad>","<s>","</s>","c","a","t"],"phonemes":["<pad>","<s>","</s>","k","æ","t"]}"""
        G2pModel(OnnxModels.lookup(table, "input_ids", "logits"), config).use { g2p ->
            assertEquals("kæt", g2p.phonemize("cat"))
            // The hyphens are not graphemes and add nothing, leaving t, a, c read as tæk.
            assertEquals("tæk", g2p.phonemize("t-a-c"))
            // None of x, y or z is a grapheme, so no reading comes back.
            assertNull(g2p.phonemize("xyz"))
        }
    }
}
