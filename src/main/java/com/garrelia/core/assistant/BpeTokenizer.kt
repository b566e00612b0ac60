/*
 * Turns text into token ids and back using byte-pair merges configured from a JSON tokenizer
 * description. fromJson reads the vocabulary, merge ranks, added tokens and normalizer and
 * pre-tokenizer steps, and reduces the steps to a replace string, a prefix and a chunk boundary.
 * encode cuts out added tokens, then normalizes and splits the remaining text and hands each chunk
 * to bpe, which merges symbols by rank and maps them to ids with a byte-token fallback. decode
 * reverses the mapping, rebuilding raw bytes from byte tokens and turning replaceTo back into
 * spaces.
 */
package com.garrelia.core.assistant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * replaceFrom is swapped for replaceTo before encoding, and replaceTo becomes a space again on
 * decode; prepend goes only before the first non-empty text run.
 */
class BpeTokenizer private constructor(
    private val vocab: Map<String, Int>,
    private val ranks: Map<Pair<String, String>, Int>,
    private val specials: Map<String, Int>,          // all added tokens
    private val addedTokens: Set<String>,            // non-special added tokens (kept on decode)
    private val replaceFrom: String?,
    private val replaceTo: String,
    private val prepend: String?,
    private val splitOn: String?,                    // chunk boundary for pre-splitting
) : Tokenizer {

    /**
     * Specials are inserted after vocab, so an added token that shares an id with a vocab entry
     * wins on decode.
     */
    private val idToToken: Map<Int, String> =
        HashMap<Int, String>().apply {
            vocab.forEach { (t, id) -> put(id, t) }
            specials.forEach { (t, id) -> put(id, t) }
        }
    /**
     * Slot b holds the vocab id of the token <0xHH> for byte b, or -1 when the vocab has no such
     * token.
     */
    private val byteTokenIds = IntArray(256) { vocab["<0x%02X>".format(it)] ?: -1 }
    /**
     * Longest first, so where one added token is a prefix of another at the same position, encode
     * takes the longer one.
     */
    private val specialsByLength = specials.keys.sortedByDescending { it.length }

    /**
     * Only added tokens are looked up; ordinary vocab entries give null.
     */
    override fun tokenIdOf(token: String): Int? = specials[token]

    override fun encode(text: String): List<Int> {
        val out = ArrayList<Int>()
        // Stays true until the first flush that has text, so prepend goes before the first
        // non-empty run even when the input starts with an added token.
        var first = true
        val buffer = StringBuilder()
        fun flush() {
            if (buffer.isEmpty()) return
            var s = buffer.toString()
            if (replaceFrom != null) s = s.replace(replaceFrom, replaceTo)
            if (prepend != null && first) s = prepend + s
            val chunks = if (splitOn != null) {
                val parts = ArrayList<String>()
                var start = 0
                // Searching from start + 1 keeps the marker at the head of the chunk it opens;
                // e.g. with spaces replaced by ▁ and prepend and splitOn both ▁, "hi there"
                // becomes "▁hi▁there" and splits into "▁hi" and "▁there".
                var idx = s.indexOf(splitOn, start + 1)
                while (idx >= 0) {
                    parts.add(s.substring(start, idx)); start = idx; idx = s.indexOf(splitOn, start + 1)
                }
                parts.add(s.substring(start)); parts
            } else listOf(s)
            for (c in chunks) if (c.isNotEmpty()) out.addAll(bpe(c))
            buffer.setLength(0); first = false
        }
        var i = 0
        while (i < text.length) {
            // Added tokens are matched on raw text before any replacement, and the text around
            // them is flushed as separate runs, so merges never cross them.
            val special = specialsByLength.firstOrNull { text.startsWith(it, i) }
            if (special != null) {
                flush(); out.add(specials.getValue(special)); i += special.length
            } else {
                buffer.append(text[i]); i++
            }
        }
        flush()
        return out
    }

    // BPE on a single pre-tokenized chunk
    private fun bpe(chunk: String): List<Int> {
        // Code points rather than chars, so a surrogate pair stays one initial symbol.
        val syms = ArrayList<String>()
        var i = 0
        while (i < chunk.length) {
            val cp = Character.codePointAt(chunk, i)
            val n = Character.charCount(cp)
            syms.add(chunk.substring(i, i + n)); i += n
        }
        val size = syms.size
        // alive, next and prev form a linked list over positions; a merge folds the right symbol
        // into the left one, so position 0 is never removed and the result is read by following
        // next from 0.
        val alive = BooleanArray(size) { true }
        val next = IntArray(size) { it + 1 }   // next[size-1] == size (end)
        val prev = IntArray(size) { it - 1 }

        // The lowest rank pops first and equal ranks pop leftmost; each entry carries the pair
        // text it was made for, so entries outdated by later merges can be recognised.
        val queue = java.util.PriorityQueue<Triple<Int, Int, String>>(
            compareBy({ it.first }, { it.second }))   // (rank, pos, expectedPair)

        fun push(p: Int) {
            val n = next[p]
            if (p < 0 || n >= syms.size) return
            val key = syms[p] to syms[n]
            val r = ranks[key] ?: return
            // The NUL separator keeps pairs such as (ab, c) and (a, bc) from giving the same text.
            queue.add(Triple(r, p, syms[p] + "\u0000" + syms[n]))
        }
        for (p in 0 until syms.size - 1) push(p)

        while (queue.isNotEmpty()) {
            val (_, p, expected) = queue.poll()
            val n = next[p]
            // An entry is dropped if its left symbol was merged away, it has no right neighbour,
            // or either symbol changed after it was queued.
            if (!alive[p] || n >= syms.size) continue
            if (syms[p] + "\u0000" + syms[n] != expected) continue   // stale
            // merge n into p
            syms[p] = syms[p] + syms[n]
            alive[n] = false
            next[p] = next[n]
            if (next[n] < syms.size) prev[next[n]] = p
            // Only the pairs touching p are new. E.g. with ranks (b,c)=0 and (a,bc)=1, "abc"
            // merges b and c at 1, queues (a,bc), then merges to "abc".
            if (prev[p] >= 0) push(prev[p])
            push(p)
        }

        val out = ArrayList<Int>()
        var p = 0
        while (p < syms.size) {
            val sym = syms[p]
            val id = vocab[sym]
            if (id != null) {
                out.add(id)
            } else {
                // A symbol missing from vocab becomes one token per UTF-8 byte; a byte with no
                // <0xHH> token is dropped.
                for (b in sym.toByteArray(Charsets.UTF_8)) {
                    val bid = byteTokenIds[b.toInt() and 0xFF]
                    if (bid >= 0) out.add(bid)
                }
            }
            p = next[p]
        }
        return out
    }

    override fun decode(ids: List<Int>): String {
        val baos = java.io.ByteArrayOutputStream()
        for (id in ids) {
            // Ids with no token are skipped.
            val t = idToToken[id] ?: continue
            // The id check sends a vocab entry that shares an added token's text, but not its id,
            // down the ordinary path.
            val isSpecial = specials.containsKey(t) && specials[t] == id
            if (isSpecial) {
                // keep non-special added tokens, drop special ones
                if (addedTokens.contains(t)) baos.write(t.toByteArray(Charsets.UTF_8))
                continue
            }
            val m = byteTokenPattern.matchEntire(t)
            if (m != null) {
                // A byte token writes one raw byte, so consecutive byte tokens join back into a
                // multi-byte character when the buffer is decoded.
                baos.write(m.groupValues[1].toInt(16))
            } else {
                baos.write(t.replace(replaceTo, " ").toByteArray(Charsets.UTF_8))
            }
        }
        val decoded = baos.toString(Charsets.UTF_8)
        // Drops the single leading space that the prefix added by encode turns into.
        return if (prepend == " " || prepend == replaceTo) decoded.removePrefix(" ") else decoded
    }

    companion object {
        private val byteTokenPattern = Regex("<0x([0-9A-Fa-f]{2})>")

        fun fromJson(raw: String): BpeTokenizer {
            val root = Json.parseToJsonElement(raw).jsonObject
            val model = root["model"]!!.jsonObject
            // Values that are not integers become -1.
            val vocab = model["vocab"]!!.jsonObject.mapValues { it.value.jsonPrimitive.intOrNull ?: -1 }
            val ranks = HashMap<Pair<String, String>, Int>()
            // A merge's rank is its index in the list, so earlier merges win; putIfAbsent keeps
            // the first rank when a pair repeats.
            for ((rank, element) in (model["merges"]?.jsonArray ?: emptyList<JsonElement>()).withIndex()) {
                val pair = if (element is JsonArray) {
                    element[0].jsonPrimitive.content to element[1].jsonPrimitive.content
                } else {
                    val s = element.jsonPrimitive.content
                    // The string form splits at the first space; a string with no space pairs with
                    // an empty second symbol.
                    val sp = s.split(' ', limit = 2)
                    sp[0] to (sp.getOrElse(1) { "" })
                }
                ranks.putIfAbsent(pair, rank)
            }

            val added = root["added_tokens"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
            // Every added token, special or not, goes here; a missing or non-integer id throws.
            val specials = added.associate { it["content"]!!.jsonPrimitive.content to it["id"]!!.jsonPrimitive.intOrNull!! }
            // Only tokens whose special flag is explicitly false are kept on decode; a missing
            // flag counts as special.
            val addedTokens = added.filter { it["special"]?.jsonPrimitive?.booleanOrNull == false }
                .map { it["content"]!!.jsonPrimitive.content }.toSet()

            // Normalizer (nested steps flattened)
            var replaceFrom: String? = null
            var replaceTo = "▁"
            var prepend: String? = null
            // Later steps overwrite values set by earlier ones.
            for (norm in flattenSteps(root["normalizer"])) {
                when (norm["type"]?.jsonPrimitive?.contentOrNull) {
                    "Replace" -> {
                        replaceFrom = norm["pattern"]?.jsonObject?.get("String")?.jsonPrimitive?.contentOrNull
                        replaceTo = norm["content"]?.jsonPrimitive?.contentOrNull ?: "▁"
                    }
                    "Prepend" -> prepend = norm["prepend"]?.jsonPrimitive?.contentOrNull
                }
            }

            // Pre-tokenizer (nested steps flattened) -> chunk boundary
            var splitOn: String? = null
            // Keeps the normalizer's replace source before a Metaspace step overwrites it, for the
            // Split check below.
            val normalizedReplaceFrom = replaceFrom
            for (pt in flattenSteps(root["pre_tokenizer"])) {
                when (pt["type"]?.jsonPrimitive?.contentOrNull) {
                    "Metaspace" -> {
                        val replacement = pt["replacement"]?.jsonPrimitive?.contentOrNull ?: "▁"
                        // Metaspace replaces spaces with its replacement char
                        replaceTo = replacement
                        replaceFrom = " "
                        val scheme = pt["prepend_scheme"]?.jsonPrimitive?.contentOrNull
                        // Any other scheme leaves prepend as the normalizer set it.
                        if (scheme == null || scheme == "always" || scheme == "first") prepend = replacement
                        val split = pt["split"]?.jsonPrimitive?.booleanOrNull
                        if (split != false) splitOn = replacement  // split=false -> no chunk boundary
                    }
                    "Split" -> {
                        // pre-split on a literal string pattern
                        val pattern = pt["pattern"]?.jsonObject?.get("String")?.jsonPrimitive?.contentOrNull
                        if (pattern != null) {
                            // A pattern equal to the normalizer's replace source sets no boundary;
                            // a space maps to replaceTo, since encode splits after replacing.
                            if (pattern != normalizedReplaceFrom) splitOn = if (pattern == " ") replaceTo else pattern
                        }
                    }
                }
            }
            return BpeTokenizer(vocab, ranks, specials, addedTokens,
                replaceFrom, replaceTo, prepend, splitOn)
        }

        private fun flattenSteps(el: kotlinx.serialization.json.JsonElement?): List<JsonObject> {
            if (el !is JsonObject) return emptyList()
            // A step holding a normalizers or pretokenizers list is expanded depth-first in order;
            // any other object is one step, and a missing or non-object element gives none.
            val steps = el["normalizers"] ?: el["pretokenizers"]
            return steps?.jsonArray?.let { arr -> arr.flatMap { flattenSteps(it) } } ?: listOf(el)
        }
    }
}
