/*
 * Builds small ONNX models as protobuf bytes in memory, so tests can load real sessions without a
 * model file. Proto appends fields in the protobuf wire format to its own buffer, and nested
 * messages are written as length-prefixed copies of a child Proto's bytes. model lays out nodes,
 * initializer tables, inputs and outputs in a graph and wraps it in a model message. lookup builds
 * a single Gather node that turns token ids into rows of a score table.
 */
package com.garrelia.core.voices

import java.io.ByteArrayOutputStream

/** Writes tiny ONNX models (protobuf) for tests, so no model file has to be fetched. */
object OnnxModels {
    private class Proto {
        val out = ByteArrayOutputStream()
        /**
         * Wire type 0: a tag, then the value as a varint.
         */
        fun varint(field: Int, value: Long) = apply { tag(field, 0); raw(value) }
        /**
         * Wire type 2: a tag, then the byte length as a varint, then the bytes.
         */
        fun bytes(field: Int, value: ByteArray) = apply { tag(field, 2); raw(value.size.toLong()); out.write(value) }
        fun string(field: Int, value: String) = bytes(field, value.toByteArray())
        /**
         * A child message is embedded as the bytes it holds at the moment of the call, so it must
         * be complete before this is called.
         */
        fun message(field: Int, value: Proto) = bytes(field, value.out.toByteArray())
        /**
         * A tag packs the field number above three type bits. For example, field 2 with type 2
         * gives (2 shl 3) or 2 = 18.
         */
        private fun tag(field: Int, type: Int) = raw(((field shl 3) or type).toLong())
        private fun raw(value: Long) {
            var v = value
            // Writes 7 bits at a time, low bits first, setting the high bit on every byte but the
            // last. For example, 300 becomes 0xAC then 0x02.
            while (v and 0x7FL.inv() != 0L) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
            out.write(v.toInt())
        }
    }

    const val FLOAT = 1L
    const val INT64 = 7L

    /** A graph input or output: name, element type and dims (a String dim is symbolic). */
    class Value(val name: String, val type: Long, val dims: List<Any>)

    private fun valueInfo(v: Value) = Proto().string(1, v.name).message(2, Proto().message(1,
        Proto().varint(1, v.type).message(2, Proto().apply {
            /**
             * Each dim is its own sub-message: a String becomes a named, free dim and a number a
             * fixed size, so listOf(1, "n") is one row of any length.
             */
            v.dims.forEach { d -> message(1, if (d is String) Proto().string(2, d) else Proto().varint(1, (d as Number).toLong())) }
        })))

    /** A float initializer [name] of [rows]×[cols]. */
    class Table(val name: String, val rows: Int, val cols: Int, val values: FloatArray)

    fun model(
        nodes: List<Triple<String, List<String>, List<String>>>,
        inputs: List<Value>,
        outputs: List<Value>,
        tables: List<Table> = emptyList(),
    ): ByteArray {
        val graph = Proto()
        for ((op, ins, outs) in nodes) {
            graph.message(1, Proto().apply { ins.forEach { string(1, it) }; outs.forEach { string(2, it) }; string(4, op) })
        }
        graph.string(2, "test")
        for (t in tables) {
            val data = ByteArrayOutputStream()
            // Writes each float's IEEE bits low byte first, so 1.0f (0x3F800000) becomes 00 00 80
            // 3F.
            t.values.forEach { f -> val b = java.lang.Float.floatToIntBits(f); for (k in 0 until 4) data.write((b ushr (8 * k)) and 0xFF) }
            // rows and cols are written as two values of the same repeated field, so the dims read
            // back in that order.
            graph.message(5, Proto().varint(1, t.rows.toLong()).varint(1, t.cols.toLong()).varint(2, FLOAT)
                .string(8, t.name).bytes(9, data.toByteArray()))
        }
        inputs.forEach { graph.message(11, valueInfo(it)) }
        outputs.forEach { graph.message(12, valueInfo(it)) }
        return Proto().varint(1, 8).message(7, graph).message(8, Proto().string(1, "").varint(2, 13)).out.toByteArray()
    }

    /** logits = table[ids]: row i of [table] scores the next token after id i. */
    fun lookup(table: Array<FloatArray>, input: String, output: String): ByteArray {
        // The column count comes from the first row, so the table must have at least one row. The
        // values are flattened row after row.
        val cols = table[0].size
        return model(
            listOf(Triple("Gather", listOf("table", input), listOf(output))),
            listOf(Value(input, INT64, listOf(1, "n"))),
            listOf(Value(output, FLOAT, listOf(1, "n", cols))),
            listOf(Table("table", table.size, cols, table.flatMap { it.toList() }.toFloatArray())),
        )
    }
}
