package com.garrelia.core.assistant

import com.garrelia.core.RegexFactory
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.regex.Pattern
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Byte-level BPE tokenizer in pure Kotlin, built from a HuggingFace `tokenizer.json` file.
 *
 * Handles byte-level BPE:
 *   - text is split into pre-tokens by a regex (the configured pre-tokenizer pattern)
 *   - each pre-token is mapped to the GPT-2 "byte-level" printable-unicode alphabet, then
 *     repeatedly merged by lowest-rank pair using the merge list
 *   - optional NFC normalization, and `ignore_merges` (whole word already in vocab → single token)
 *   - added_tokens are matched first and emitted directly by id
 */
class ByteLevelBpeTokenizer private constructor(
    private val vocab: Map<String, Int>,
    private val ranks: Map<Pair<String, String>, Int>,
    private val specials: Map<String, Int>,
    private val pattern: Pattern,
    private val normalizesNfc: Boolean,
    // Added tokens with `special: false`: decode writes these out as text, other added tokens
    // are dropped.
    private val writtenSpecials: Set<String>,
    private val ignoresMerges: Boolean,
) : Tokenizer {

    /**
     * Added tokens are put last, so an id held by both maps decodes to the added token's content.
     */
    private val idToToken: Map<Int, String> = HashMap<Int, String>().apply {
        for ((t, i) in vocab) put(i, t)
        for ((t, i) in specials) put(i, t)
    }
    private val cache = HashMap<String, List<Int>>()
    // Special tokens matched longest-first so e.g. `<s>` never shadows a longer variant.
    private val sortedSpecials = specials.keys.sortedByDescending { it.length }

    /**
     * Only added tokens resolve here; plain vocab entries give null.
     */
    override fun tokenIdOf(token: String): Int? = specials[token]

    override fun encode(text: String): List<Int> {
        val out = ArrayList<Int>()
        val buf = StringBuilder()
        var i = 0
        while (i < text.length) {
            val sp = sortedSpecials.firstOrNull { text.startsWith(it, i) }
            if (sp != null) {
                // Pending text is encoded first so ids stay in text order.
                flushChunk(buf, out)
                out.add(specials.getValue(sp))
                i += sp.length
            } else {
                buf.append(text[i]); i++
            }
        }
        flushChunk(buf, out)
        return out
    }

    private fun flushChunk(buf: StringBuilder, out: MutableList<Int>) {
        if (buf.isEmpty()) return
        // Normalization runs per chunk between added tokens, so added tokens are matched against
        // the raw text.
        val chunk = if (normalizesNfc) Normalizer.normalize(buf, Normalizer.Form.NFC) else buf.toString()
        // Pre-tokenize, but always BPE-encode the gap text between matches too, so text the
        // pattern doesn't cover is not lost.
        val m = pattern.matcher(chunk)
        var cursor = 0
        while (m.find()) {
            if (m.start() > cursor) out.addAll(bpe(chunk.substring(cursor, m.start())))
            // Zero-length matches add nothing but still move the cursor.
            if (m.end() > m.start()) out.addAll(bpe(m.group()))
            cursor = m.end()
        }
        if (cursor < chunk.length) out.addAll(bpe(chunk.substring(cursor)))
        buf.setLength(0)
    }

    private fun bpe(pre: String): List<Int> {
        // The cached list is returned as is, and callers only copy from it.
        cache[pre]?.let { return it }
        val bytes = pre.toByteArray(Charsets.UTF_8)
        val word = ArrayList<String>(bytes.size)
        // Each UTF-8 byte becomes one byte-char, e.g. "é" is bytes 195, 169 and becomes "Ã©", and
        // a space (byte 32) becomes U+0120.
        for (b in bytes) word.add(byteChars[b.toInt() and 0xFF].toString())

        // `ignore_merges`: if the pre-token's unchanged byte-chars together are already one vocab
        // entry, emit it directly without running the merge loop.
        val whole = if (ignoresMerges) vocab[word.joinToString("")] else null
        val result = when {
            whole != null -> listOf(whole)
            else -> {
            while (word.size > 1) {
                var bestRank = Int.MAX_VALUE
                var bestIdx = -1
                for (i in 0 until word.size - 1) {
                    val r = ranks[word[i] to word[i + 1]]
                    // The strict comparison keeps the leftmost pair when ranks tie.
                    if (r != null && r < bestRank) { bestRank = r; bestIdx = i }
                }
                if (bestIdx < 0) break
                val first = word[bestIdx]; val second = word[bestIdx + 1]
                val merged = ArrayList<String>(word.size)
                var i = 0
                while (i < word.size) {
                    // Every non-overlapping occurrence of the chosen pair merges left to right,
                    // e.g. pair (a, a) over "a a a" gives "aa a".
                    if (i < word.size - 1 && word[i] == first && word[i + 1] == second) {
                        merged.add(first + second); i += 2
                    } else {
                        merged.add(word[i]); i++
                    }
                }
                word.clear(); word.addAll(merged)
            }

            val ids = ArrayList<Int>(word.size)
            for (tok in word) {
                val id = vocab[tok]
                if (id != null) ids.add(id)
                else for (c in tok) vocab[c.toString()]?.let { ids.add(it) }
            }
            ids
            }
        }
        cache[pre] = result
        return result
    }

    override fun decode(tokens: List<Int>): String {
        // Buffer every byte-level token's bytes and decode the whole run in one go, so UTF-8
        // sequences that span token boundaries reassemble. Written special tokens are emitted as
        // raw UTF-8 in place; other specials are suppressed; unknown ids skipped.
        val bytes = ByteArrayOutputStream()
        for (id in tokens) {
            val tok = idToToken[id] ?: continue
            if (tok in specials) {
                // Only the id the added token itself holds writes its text; a vocab id whose
                // string equals an added token's content emits nothing.
                if (tok in writtenSpecials && specials[tok] == id) bytes.write(tok.toByteArray(Charsets.UTF_8))
                // !written special → emit nothing
            } else {
                // Chars outside the byte table are skipped.
                for (c in tok) charToByte[c]?.let { bytes.write(it) }
            }
        }
        // Byte runs that are not valid UTF-8 decode to replacement characters rather than failing.
        return bytes.toString(Charsets.UTF_8)
    }

    companion object {
        /** GPT-2 byte-to-unicode table: printable bytes map to themselves, the rest to 256+. */
        private val printable = (33..126).toSet() + (161..172).toSet() + (174..255).toSet()
        private val byteChars: CharArray = CharArray(256).also { cs ->
            var n = 0
            // The counter advances only for non-printable bytes, so the 68 of them map in order to
            // 256..323 and no two bytes share a char.
            for (b in 0..255) cs[b] = if (b in printable) b.toChar() else (256 + n++).toChar()
        }
        private val charToByte: Map<Char, Int> = byteChars.withIndex().associate { it.value to it.index }

        fun fromJson(json: String): ByteLevelBpeTokenizer {
            val root = Json.parseToJsonElement(json).jsonObject
            val model = root["model"]!!.jsonObject

            val vocab = HashMap<String, Int>()
            // Ids that are not integers are stored as -1.
            for ((tok, id) in model["vocab"]!!.jsonObject) vocab[tok] = id.jsonPrimitive.intOrNull ?: -1

            val ranks = HashMap<Pair<String, String>, Int>()
            (model["merges"]?.jsonArray ?: emptyList<kotlinx.serialization.json.JsonElement>())
                .forEachIndexed { i, el ->
                    val pair = if (el is JsonArray) {
                        el[0].jsonPrimitive.content to el[1].jsonPrimitive.content
                    } else {
                        // A merge string without a space pairs its text with "".
                        val parts = el.jsonPrimitive.content.split(' ', limit = 2)
                        parts[0] to (parts.getOrElse(1) { "" })
                    }
                    // A repeated pair keeps its first, lowest rank.
                    ranks.putIfAbsent(pair, i)
                }

            val specials = HashMap<String, Int>()
            val written = HashSet<String>()
            val listed = (root["added_tokens"]?.jsonArray ?: emptyList<kotlinx.serialization.json.JsonElement>())
            for (a in listed) {
                val obj = a.jsonObject
                specials[obj["content"]!!.jsonPrimitive.content] = obj["id"]!!.jsonPrimitive.intOrNull!!
            }
            for (a in listed) {
                val obj = a.jsonObject
                // Only an explicit `special: false` marks a token as written; a missing flag does
                // not.
                if (obj["special"]?.jsonPrimitive?.booleanOrNull == false) {
                    written.add(obj["content"]!!.jsonPrimitive.content)
                }
            }

            // Matches an "NFC" string anywhere in the normalizer, including inside nested
            // sequences.
            val normalizesNfc = root["normalizer"]?.toString()?.contains("\"NFC\"") == true

            val prePatternStr = extractRegex(root["pre_tokenizer"])
                ?: "'s|'t|'re|'ve|'m|'ll|'d| ?\\p{L}+| ?\\p{N}+| ?[^\\s\\p{L}\\p{N}]+|\\s+(?!\\S)|\\s+"
            val pattern = RegexFactory.compile(prePatternStr)

            val ignoresMerges = model["ignore_merges"]?.jsonPrimitive?.booleanOrNull == true

            return ByteLevelBpeTokenizer(vocab, ranks, specials, pattern, normalizesNfc, written, ignoresMerges)
        }

        /** Find the first `"Regex": "..."` anywhere in a (possibly nested Sequence) pre-tokenizer. */
        private fun extractRegex(el: kotlinx.serialization.json.JsonElement?): String? {
            when (el) {
                is kotlinx.serialization.json.JsonObject -> {
                    // The object's own `Regex` wins over any nested one; children are searched
                    // depth-first in document order.
                    el["Regex"]?.jsonPrimitive?.contentOrNull?.let { return it }
                    for ((_, v) in el) { extractRegex(v)?.let { return it } }
                }
                is kotlinx.serialization.json.JsonArray ->
                    for (v in el) { extractRegex(v)?.let { return it } }
                else -> {}
            }
            return null
        }
    }
}
