/*
 * Builds a tiny ONNX model from a 6 x 6 logits table and tests ModelSession against it: generation
 * follows the table's top score, stops on a stop token or a length limit, and reports tokens to a
 * callback. It also checks that the repetition penalty in ModelSession.pick changes which token
 * wins.
 */
package com.garrelia.core.assistant

import com.garrelia.core.voices.OnnxModels
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ModelSessionTest {
    @Test
    fun `a small language model generates until a stop token`() {
        // Token i is always followed by i + 1.
        val table = Array(6) { i -> FloatArray(6) { j -> if (j == (i + 1) % 6) 5f else 0f } }
        val file = File.createTempFile("media-lm", ".onnx").apply { deleteOnExit() }
        file.writeBytes(OnnxModels.lookup(table, "input_ids", "logits"))
        ModelSession(file, null, prepack = true, split = null).use { session ->
            val heard = ArrayList<Int>()
            // From the prompt 0, 1 the model gives 2 and then 3; the next token, 4, is in the stop
            // set, so it is neither returned nor passed to the callback.
            assertEquals(listOf(2, 3), session.sample(listOf(0, 1), 10, setOf(4), 64, 1.0) { heard += it })
            assertEquals(listOf(2, 3), heard)
            // With no stop tokens, generation ends at the limit of 3 new tokens: 1 leads to 2, 3
            // and 4.
            assertEquals(listOf(2, 3, 4), session.sample(listOf(1), 3, emptySet(), 64, 1.0))
        }
    }

    @Test
    fun `the repetition penalty turns the choice away from tokens already used`() {
        assertEquals(0, ModelSession.pick(floatArrayOf(2.0f, 1.9f), emptyList(), 1.1))
        // A penalty of 1.1 must bring the used token's 2.0 below 1.9; dividing, for example, gives
        // about 1.82.
        assertEquals(1, ModelSession.pick(floatArrayOf(2.0f, 1.9f), listOf(0), 1.1))
        // A negative score is made more negative.
        assertEquals(1, ModelSession.pick(floatArrayOf(-1.0f, -1.05f), listOf(0), 1.1))
    }
}
