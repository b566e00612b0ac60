package com.garrelia.core.marian

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Bridges Marian token text and the integer ids the graph consumes, using one SentencePiece model
 * for the source side and one for the target side.
 */
class MarianTokenizer(
    private val sourceSpm: SentencePieceModel,
    private val targetSpm: SentencePieceModel,
    private val vocab: Map<String, Int>,
    private val settings: MarianSettings,
) {
    /**
     * If two tokens share an id, the later entry wins.
     */
    private val idToToken: Map<Int, String> = vocab.entries.associate { (token, id) -> id to token }

    /**
     * Encode one sentence for the encoder and append the end token. A leading `>>code<<` language
     * tag is looked up as a single token instead of being segmented by the sentence-piece model.
     */
    fun encode(s: String): List<Int> {
        val ids = ArrayList<Int>()
        var body = s
        if (body.startsWith(">>")) {
            // For ">>fra<< Hi" the tag is ">>fra<<" and " Hi" is segmented. Without a closing
            // "<<", the whole string is segmented.
            val closeAt = body.indexOf("<<")
            if (closeAt >= 0) {
                val tag = body.substring(0, closeAt + 2)
                // A tag missing from the vocabulary becomes the unknown id rather than being split
                // into pieces.
                ids += vocab[tag] ?: settings.unknown
                body = body.substring(closeAt + 2)
            }
        }
        for (piece in sourceSpm.encode(body)) {
            ids += vocab[piece] ?: settings.unknown
        }
        // The end id is appended whatever the piece model returns.
        ids += settings.end
        return ids
    }

    /** Turn a generated id sequence back into text, dropping end, pad and unknown ids and rejoining word pieces. */
    fun decode(ids: List<Int>): String {
        // Ids with no vocabulary entry are skipped silently.
        val pieces = ids
            .filter { it != settings.end && it != settings.pad && it != settings.unknown }
            .mapNotNull { idToToken[it] }
        // U+2581 is the SentencePiece word-boundary mark, so any that survive become spaces.
        return targetSpm.decode(pieces).replace("\u2581", " ").trim()
    }

    companion object {
        fun fromFile(file: File, settings: MarianSettings): MarianTokenizer {
            // The file argument is a directory holding vocab.json, source.spm and target.spm.
            val vocab = Json.parseToJsonElement(File(file, "vocab.json").readText())
                .jsonObject.mapValues { it.value.jsonPrimitive.int }
            return MarianTokenizer(
                sourceSpm = SentencePieceModel(File(file, "source.spm")),
                targetSpm = SentencePieceModel(File(file, "target.spm")),
                vocab = vocab,
                settings = settings,
            )
        }
    }
}
