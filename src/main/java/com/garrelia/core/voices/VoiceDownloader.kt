package com.garrelia.core.voices

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.util.UUID
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Fetches a voice bundle's archive from its catalog sources, tries each
 * source in turn with a per source retry ladder and resume of part files,
 * checks the download against its checksum, then unpacks it into the
 * voices folder.
 */
class VoiceDownloader(
    private val httpClient: OkHttpClient = OkHttpClient(),
    /**
     * The wait before each retry after a failure: six retries per source.
     */
    private val retryWaits: List<Long> = listOf(2_000, 5_000, 10_000, 20_000, 40_000, 60_000),
) {

    enum class DownloadPhase {
        Downloading, Checking, Unpacking, Done
    }

    class CancelledException : IOException("Stopped.")

    class TransientException(private val statusCode: Int) :
        IOException("The voices could not be fetched (HTTP $statusCode).") {

        /** True for failures worth retrying: timeouts, throttling and server errors. */
        val isRetriable: Boolean get() = statusCode >= 500 || statusCode == 408 || statusCode == 429
    }

    class CorruptVoicesException : IOException("The voices came damaged. Try again.")

    /**
     * Download, verify, and unpack into the voices folder. Sources that
     * already have a part file from an earlier attempt are tried first, so
     * it can be resumed via HTTP Range. A failed source falls through to the
     * next one unless it left a part file or was the last. Corruption and
     * cancellation end the run at once; cancellation keeps part files.
     */
    fun fetchVoices(
        model: ModelInfo,
        baseDir: File,
        onProgress: (Double, DownloadPhase) -> Unit = { _, _ -> },
        modelsDir: File = VoiceCatalog.voicesDir(baseDir),
        cancelled: () -> Boolean = { false },
    ) {
        modelsDir.mkdirs()
        // Lead with the sources that have a part file to resume, then the
        // rest in catalog order.
        val withPart = model.inputs
            .filter { hasDownloadedPart(model, it, baseDir, modelsDir) }
        val inputsToTry = withPart
            .plus(model.inputs.filterNot { it in withPart })

        var completedArchive: File? = null
        var completedSource: NaturalVoiceSource? = null
        for ((index, source) in inputsToTry.withIndex()) {
            val partFile = partFileFor(model, source, baseDir, modelsDir)
            try {
                downloadWithRetries(source, partFile, onProgress, cancelled)
                completedArchive = partFile
                completedSource = source
                break
            } catch (exception: IOException) {
                val terminal = exception is CancelledException ||
                        exception is CorruptVoicesException ||
                        cancelled() ||
                        hasDownloadedPart(model, source, baseDir, modelsDir) || index == inputsToTry.lastIndex
                if (terminal) throw exception
            }
        }

        val archive = completedArchive
            ?: throw IOException("The voices could not be fetched.")
        val verifiedSource = checkNotNull(completedSource)
        try {
            // Cancelling here keeps the archive: only corruption deletes it.
            if (cancelled()) throw CancelledException()
            // The catalog hash is the archive's record: a dropped or altered
            // byte shows up as a wrong digest.
            onProgress(0.92, DownloadPhase.Checking)
            val digest = verifiedSource.sha256
            if (VoiceCatalog.sha256(archive) != digest) {
                throw CorruptVoicesException()
            }
            onProgress(0.95, DownloadPhase.Unpacking)
            unpackVoices(model, archive, baseDir, modelsDir, cancelled)
        } catch (exception: CorruptVoicesException) {
            // Only corruption is final, throw the partial away for a fresh start.
            // Cancellation keeps it for a resume.
            archive.delete()
            throw exception
        }

        // The archive is removed only after the bundle is in place; cancel and other failures
        // leave it for a resume.
        archive.delete()
        onProgress(1.0, DownloadPhase.Done)
    }

    /**
     * Unpacks only the bundle's listed files from the archive into a private
     * staging folder, verifies every file against the bundle's hashes, then
     * renames the staging folder into place. The destination is deleted only
     * after the full staged bundle validates, so integrity failure leaves
     * installed files untouched. The archive's top-level folder is removed
     * during extraction, and entries with empty or parent segments are
     * skipped.
     */
    fun unpackVoices(
        model: ModelInfo,
        archive: File,
        baseDir: File,
        modelsDir: File,
        cancelled: () -> Boolean,
    ) {
        modelsDir.mkdirs()
        val staging = File(modelsDir, ".unpacking-${UUID.randomUUID()}")
        staging.mkdirs()
        try {
            val input = BufferedInputStream(archive.inputStream(), 1 shl 20)
            // The first three bytes pick bzip2 or a plain tar. The stream is reset so the tar
            // reader still sees them.
            input.mark(3)
            val magic = ByteArray(3).also { input.read(it); input.reset() }
            val bzip2 = magic.contentEquals("BZh".toByteArray())
            TarArchiveInputStream(
                if (bzip2) BZip2CompressorInputStream(input) else input,
            ).use { tar ->
                while (true) {
                    if (cancelled()) throw CancelledException()
                    val entry = tar.nextEntry ?: break
                    if (entry.isDirectory) continue
                    // Drop the archive's single top level folder; what's
                    // left is the relative path inside the bundle. The
                    // allowlist holds those same relative paths, so it's
                    // checked after the strip.
                    val parts = entry.name.removePrefix("./").split('/')
                    val relative = parts.drop(1).joinToString("/")
                    // Example: "./amy/model.onnx" gives parts [amy, model.onnx] and relative
                    // "model.onnx". Entries outside the bundle's folder or not listed in the
                    // metadata are not written.
                    if (parts.size < 2 || parts[0] != model.name || relative !in model.metadata.keys) continue
                    if (parts.any { it == ".." || it.isEmpty() }) continue
                    val target = File(staging, relative)
                    target.parentFile?.mkdirs()
                    target.outputStream().use { tar.copyTo(it, 1 shl 16) }
                }
            }

            // Every listed file must be present and match, so an entry missing from the archive
            // also counts as corruption.
            for ((relativePath, expectedHash) in model.metadata) {
                val file = File(staging, relativePath)

                var shouldFail: Boolean
                shouldFail = !(file.isFile && VoiceCatalog.sha256(file) == expectedHash)
                if (shouldFail) {
                    throw CorruptVoicesException()
                }
            }
            val destination = File(modelsDir, model.name)
            // Reached only after all staged files verified.
            destination.deleteRecursively()
            if (!staging.renameTo(destination)) throw IOException("The voices could not be put in place.")
        } finally {
            // After a successful rename the staging folder no longer exists, so this only clears
            // failed or cancelled runs.
            if (staging.exists()) staging.deleteRecursively()
        }
    }

    /**
     * Retries a source with a fixed backoff schedule. Cancellation and
     * corruption are never retried, HTTP failures only when their status is
     * worth retrying; other I/O failures, such as a 416 after the part file
     * was dropped, are retried too.
     */
    private fun downloadWithRetries(
        source: NaturalVoiceSource,
        file: File,
        onProgress: (Double, DownloadPhase) -> Unit,
        cancelled: () -> Boolean,
    ) {
        var attempt = 0
        while (true) {
            try {
                downloadOnce(source, file, onProgress, cancelled)
                return
            } catch (exception: IOException) {
                val retriable = exception !is CancelledException &&
                        exception !is CorruptVoicesException &&
                        (exception !is TransientException || exception.isRetriable)
                // Six waits allow seven attempts per source, about 137 s of waiting in all.
                if (!retriable || attempt >= retryWaits.size || cancelled()) throw exception
                var remaining = retryWaits[attempt++]
                while (remaining > 0 && !cancelled()) {
                    // Sleeping in 100 ms slices lets a cancel be noticed within about 100 ms.
                    // Example: a 2000 ms wait is 20 slices.
                    Thread.sleep(minOf(remaining, 100L))
                    remaining -= 100
                }
                if (cancelled()) throw CancelledException()
            }
        }
    }

    /** One attempt: resumes via a `Range` header when data already exists and
     *  streams to the part file, reporting progress and honoring cancel. A
     *  complete part file is reused immediately. */
    private fun downloadOnce(
        source: NaturalVoiceSource,
        file: File,
        onProgress: (Double, DownloadPhase) -> Unit,
        cancelled: () -> Boolean,
    ) {
        val existingBytes = if (file.isFile) file.length() else 0L
        // A part file as large as the catalog size is taken as complete. The
        // digest check afterwards decides whether its contents are usable.
        if (source.bytes > 0 && existingBytes >= source.bytes) return

        var request = Request.Builder().url(source.url)
        if (existingBytes > 0) request = request.header("Range", "bytes=$existingBytes-")

        httpClient.newCall(request.build()).execute().use { response ->
            if (response.code == 416) {
                // Stale or oversize part file - discard so the next attempt starts clean.
                file.delete()
                // A plain IOException, so the retry ladder tries again, this time without a Range
                // header since the part file is gone.
                throw IOException("The download could not go on from where it stopped.")
            }
            if (!response.isSuccessful) throw TransientException(response.code)
            // A missing body counts as corruption, which is not retried and ends the whole run.
            val body = response.body ?: throw CorruptVoicesException()

            // Resume is honored only when the server agreed to the range AND the
            // Content-Range start is exactly where our data ends. Otherwise
            // restart from zero.
            val rangeStart = response.header("Content-Range")
                ?.removePrefix("bytes ")
                ?.substringBefore("-")?.trim()
                ?.toLongOrNull()
            // A 200 reply means the server ignored Range and sent the whole file, so the offset
            // drops to 0 and the part file is overwritten. Example: 1000 bytes on disk and "bytes
            // 1000-..." in a 206 appends.
            val resumeOffset =
                if (response.code == 206 && existingBytes > 0 && rangeStart == existingBytes) existingBytes
                else 0L

            // When resuming, the body length is only the remainder. Example: 30 MB on disk plus a
            // 70 MB body gives 100 MB. A fresh download falls back to the catalog size when the
            // length is unknown.
            val total = if (resumeOffset > 0) resumeOffset + body.contentLength().coerceAtLeast(0)
            else body.contentLength().takeIf { it > 0 } ?: source.bytes

            body.byteStream().use { input ->
                FileOutputStream(file, resumeOffset > 0).use { output ->
                    val buffer = ByteArray(1 shl 16)
                    var done = resumeOffset
                    var lastReport = -1.0
                    while (true) {
                        if (cancelled()) throw CancelledException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Download fills 0 to 0.9 and leaves the rest for the checking and
                        // unpacking phases (0.92, 0.95, 1.0). Example: 45 of 100 MB done gives
                        // 0.405.
                        val fraction = 0.9 * (done.toDouble() / total)
                        // Progress reports fire only after a change of at least 0.002, so a full
                        // download gives at most about 450 callbacks however small the reads.
                        if (abs(fraction - lastReport) >= 0.002) {
                            lastReport = fraction
                            onProgress(fraction, DownloadPhase.Downloading)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The part file for one source. The leading dot and the host in the
         * name keep the sources from colliding, and let each resume on its own.
         */
        fun partFileFor(
            model: ModelInfo,
            source: NaturalVoiceSource,
            baseDir: File,
            modelsDir: File,
        ): File {
            // Example: bundle "amy" from host "cdn" gives ".amy.cdn.download". A URL with no
            // readable host uses "source".
            val host = runCatching { URI(source.url).host }.getOrNull() ?: "source"
            return File(
                modelsDir,
                ".${model.name}.$host.download",
            )
        }

        /** Whether an earlier attempt left something worth resuming. */
        private fun hasDownloadedPart(
            model: ModelInfo,
            source: NaturalVoiceSource,
            baseDir: File,
            modelsDir: File,
        ): Boolean =
            partFileFor(model, source, baseDir, modelsDir)
                .run { isFile && length() > 0L }

        /** Whether any of the bundle's sources has a part file to resume. */
        fun hasPartialDownload(
            model: ModelInfo,
            baseDir: File,
            modelsDir: File = VoiceCatalog.voicesDir(baseDir),
        ): Boolean =
            model.inputs.any { hasDownloadedPart(model, it, baseDir, modelsDir) }
    }
}
