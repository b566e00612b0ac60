package com.garrelia.core.assistant

import com.garrelia.core.voices.ModelInfo
import com.garrelia.core.voices.NaturalVoiceSource
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Parsing and resolution of the on-demand reading-helper model manifest. */
object AssistantModels {
    /**
     * Extra manifest fields are ignored rather than failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Manifest path under the models location. */
    fun manifestPath(modelsDir: String?): String =
        "${modelsDir.orEmpty().trimEnd('/')}/reading-helper-gemma4-e2b-q4.json"

    /**
     * A failed name check throws IllegalArgumentException, and malformed JSON fails during
     * decoding.
     */
    fun parseManifest(manifestJson: String): ReadingHelperManifest =
        json.decodeFromString<ReadingHelperManifest>(manifestJson).also { manifest ->
            require(NAME_PATTERN.matches(manifest.folder) && manifest.folder != "." && manifest.folder != "..") {
                "The model's folder is not a name of its own."
            }
            require(NAME_PATTERN.matches(manifest.archive)) {
                "The model's archive is not a name of its own."
            }
            // Each file key is at most four '/'-separated plain names. "a/b/c/d" passes, while
            // "a/b/c/d/e", "a//b" and "../x" fail.
            require(
                manifest.files.keys.all { name ->
                    val components = name.split('/')
                    components.size <= 4 && components.all {
                        NAME_PATTERN.matches(it) && it != "." && it != ".."
                    }
                },
            ) { "The model's files are not names of their own." }
        }

    fun createSource(manifest: ReadingHelperManifest, baseUrl: String?): ModelInfo =
        ManifestSource(manifest, baseUrl)

    /** Directory that holds the assistant models. */
    fun modelsDir(rootDir: File): File = File(rootDir, "Assistant Model")

    private val REQUIRED_FILES = listOf("model.onnx", "tokenizer.json", "helper.json")
    /**
     * A match starts with a letter or digit and holds no '/', so it is one path component that
     * cannot begin with a dot.
     */
    private val NAME_PATTERN = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")

    /** Whether [entry] bears the reading-helper model's directory name. */
    fun isModelDir(entry: File): Boolean =
        entry.name == "reading-helper-gemma4-e2b-q4"

    /** Display name of an installed model, read from its helper.json. */
    fun readModelName(dir: File): String {
        // A missing or unreadable helper.json, or a blank name, falls back to the directory name.
        val config = runCatching {
            json.decodeFromString<LocalModelConfig>(File(dir, "helper.json").readText())
        }.getOrNull()
        return config?.name?.takeIf { it.isNotBlank() } ?: dir.name
    }

    /** File names one model needs, read from its helper.json. */
    fun modelFileNames(dir: File): List<String> {
        // Without a readable helper.json, the three default names are required.
        val config = runCatching {
            json.decodeFromString<LocalModelConfig>(File(dir, "helper.json").readText())
        }.getOrNull() ?: return REQUIRED_FILES
        // The configured model file replaces model.onnx, and an embedding model, when set, is also
        // required.
        return REQUIRED_FILES.map { if (it == "model.onnx") config.model else it } +
            listOfNotNull(config.embed)
    }

    /**
     * Finds the first installed model whose files are all present, preferring
     * the reading-helper directory, then ordering by name.
     */
    fun findInstalledModel(rootDir: File): File? =
        modelsDir(rootDir).listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?.sortedWith(compareBy({ !isModelDir(it) }, { it.name }))
            ?.firstOrNull { dir ->
                modelFileNames(dir).all { File(dir, it).isFile }
            }

    /** Leftover entries in the models directory. */
    fun findStaleEntries(rootDir: File): List<File> {
        // A missing models directory yields no entries.
        val entries = modelsDir(rootDir).listFiles()?.toList().orEmpty()
        // Other directories count as stale only when an intact model exists.
        val installed = entries.firstOrNull { dir ->
            dir.isDirectory && isModelDir(dir) && modelFileNames(dir).all { File(dir, it).isFile }
        }
        // Visible plain files are never stale; other visible directories are stale only beside an
        // intact reading-helper directory.
        return entries.filter { entry ->
            when {
                // Unpacking leftovers are always stale.
                entry.name.startsWith(".unpacking-") -> true
                // A hidden .download file is stale unless it belongs to the reading-helper model,
                // and other hidden entries are kept.
                entry.name.startsWith(".") ->
                    entry.isFile && entry.name.endsWith(".download") &&
                        !entry.name.startsWith(".reading-helper-gemma4-e2b-q4.")
                else -> entry.isDirectory && installed != null && entry != installed
            }
        }
    }

    /** Manifest size rounded to whole megabytes. */
    fun roundedSizeMb(manifest: ReadingHelperManifest): Long =
        (manifest.bytes + 500_000) / 1_000_000

    class ManifestSource internal constructor(
        manifest: ReadingHelperManifest,
        baseUrl: String?,
    ) : ModelInfo {
        override val name = manifest.folder
        /**
         * A trailing slash on the base URL is dropped, and a null base leaves the URL starting
         * with "/".
         */
        override val inputs = listOf(
            NaturalVoiceSource(
                url = "${baseUrl.orEmpty().trimEnd('/')}/${manifest.archive}",
                bytes = manifest.bytes,
                sha256 = manifest.sha256,
            ),
        )
        override val metadata: Map<String, String> = manifest.files
    }
}
