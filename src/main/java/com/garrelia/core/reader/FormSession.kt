package com.garrelia.core.reader

import com.garrelia.core.export.FileNameBuilder
import com.garrelia.core.localization.Localizer
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * In-place PDF form filling: the fields are filled in a web viewer, and the
 * result is persisted straight over the source file (or re-exported via Save As).
 */
class FormSession(
    val file: File,
    private val asker: suspend (String, List<String>) -> String,
) {
    private val mutableState = MutableStateFlow<FormState>(FormState.Opening)
    val state: StateFlow<FormState> = mutableState.asStateFlow()

    private val mutableDirty = MutableStateFlow(false)
    val dirty: StateFlow<Boolean> = mutableDirty.asStateFlow()

    val isReady: Boolean
        get() = mutableState.value is FormState.Ready

    fun clearDirty() {
        mutableDirty.value = false
    }

    /**
     * Handles one `ready`, `modified` or `failed` message from the viewer.
     * Messages that are not JSON objects or have an unknown or missing `type`
     * are ignored.
     */
    fun onMessage(json: String) {
        // Invalid JSON and non-object JSON both throw here, and both are dropped silently.
        val obj = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull() ?: return
        when (obj.getStringField("type")) {
            "ready" -> {
                // A missing or malformed page count falls back to a single page.
                val pages = (obj["pages"] as? JsonPrimitive)?.intOrNull ?: 1
                val xfa = (obj["xfa"] as? JsonPrimitive)?.booleanOrNull ?: false
                mutableState.value = FormState.Ready(pages, xfa)
            }
            "modified" -> mutableDirty.value = true
            "failed" -> mutableState.value = FormState.Failed(obj.getStringField("message").orEmpty())
            else -> {}
        }
    }

    /**
     * Only quoted JSON strings count, so an unquoted value such as "type": 1 reads as missing.
     */
    private fun JsonObject.getStringField(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    // --- Save channel ----------------------------------------------

    /** Pulls the filled-in PDF document's decoded bytes from the host. */
    suspend fun fetchSavedBytes(): ByteArray {
        val saveBase64 = askHost("save")
        val base64 = (saveBase64 as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw FormBuildException()
        // Malformed Base64 and an empty result both fail, so an empty document never overwrites
        // the source.
        return runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?: throw FormBuildException()
    }

    /** Overwrites the source file atomically with the filled-in document and clears the dirty flag. */
    suspend fun persistSave() {
        // The flag is cleared before fetching, so edits reported during the save mark it again;
        // if fetching or writing throws, a set dirty flag is set back.
        val wasDirty = mutableDirty.value
        mutableDirty.value = false
        try {
            val bytes = fetchSavedBytes()

            withContext(Dispatchers.IO) { AtomicFileWriter.writeAtomically(bytes, file) }
        } catch (e: Throwable) {
            if (wasDirty) mutableDirty.value = true
            throw e
        }
    }

    /**
     * Writes the filled-in PDF to `<outDir>/Forms/<uuid>/<Title>.pdf`. For
     * Save As / export to a new file without touching the source.
     */
    suspend fun exportPdf(title: String, outDir: File): File {
        val bytes = fetchSavedBytes()
        return withContext(Dispatchers.IO) {
            // A fresh directory per export means two exports with the same title never overwrite
            // each other.
            val uuid = UUID.randomUUID()
            val dir = File(outDir, "Forms/$uuid")
            dir.mkdirs()
            // If sanitizing leaves nothing, the source's stem is used, so the name is never just
            // ".pdf".
            val stem = FileNameBuilder.sanitize(title).ifEmpty { file.nameWithoutExtension }
            val out = File(dir, "$stem.pdf")
            AtomicFileWriter.writeAtomically(bytes, out)
            out
        }
    }

    // --- IPC --------------------------------------------------------

    /**
     * Sends a request to the host, suspending until it replies. Null when the
     * request fails, the reply is not a JSON object, it carries an error, or the
     * value is missing or null.
     */
    private suspend fun askHost(op: String, args: List<String> = emptyList()): JsonElement? {
        val obj = runCatching { Json.parseToJsonElement(asker(op, args)).jsonObject }.getOrNull() ?: return null
        if (obj.containsKey("error")) return null
        val value = obj["value"] ?: return null
        if (value is JsonNull) return null
        return value
    }

    // --- State ------------------------------------------------------

    sealed class FormState {
        data object Opening : FormState()
        data class Ready(val pages: Int, val xfa: Boolean) : FormState()
        data class Failed(val reason: String) : FormState()
    }

    class FormBuildException : Exception(Localizer.localize("The filled-in form could not be made."))

    // --- Atomic file write -------------------------------------------

    companion object AtomicFileWriter {
        /** Writes to a temp file beside `file`, then atomically moves it into place. */
        fun writeAtomically(bytes: ByteArray, file: File) {
            file.parentFile?.mkdirs()
            // The temp file sits in the target's own directory, so the move usually stays on one
            // filesystem and can be atomic. The random UUID keeps concurrent writes to the same
            // target from sharing a temp file.
            val tmp = File(file.parentFile, ".${file.name}.${UUID.randomUUID()}.tmp")
            try {
                tmp.writeBytes(bytes)
                try {
                    // With ATOMIC_MOVE, a reader of the target sees either the old file or the
                    // complete new one, never a half-written file.
                    Files.move(
                        tmp.toPath(),
                        file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (e: AtomicMoveNotSupportedException) {
                    // Cross-filesystem fallback.
                    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // After a successful move the temp file no longer exists, so this only matters
                // when writing or moving failed; it removes the partial temp file and the target
                // keeps its old content.
                tmp.delete()
            }
        }
    }
}
