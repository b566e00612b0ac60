package com.garrelia.core.engine

import com.garrelia.core.engine.EngineInstaller as EngineLayout
import com.garrelia.core.engine.EngineInstaller.EnginePlatform
import com.garrelia.core.engine.EngineInstaller.Source as DownloadSource

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID

import okhttp3.OkHttpClient
import okhttp3.Request

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Downloads, verifies, and unpacks the platform's reading engine.
 */
class ReadingEngineInstaller(
    private val client: OkHttpClient = OkHttpClient(),
    /** Waits between retry attempts, in milliseconds; one attempt per entry. */
    private val retryDelays: List<Long> = listOf(
        2_000L, 5_000L, 10_000L, 20_000L, 40_000L, 60_000L
    ),
) {

    /** A phase of the install, empty bar to full. */
    enum class EngineStage { Downloading, Checking, Unpacking, Done }

    /** Stopped by [install]'s [isCancelled] callback. */
    class CancelledException : IOException("Stopped.")

    /** The fetched engine is damaged or incomplete. */
    class DamagedEngineException : IOException("The reading engine came damaged. Try again.")

    /** The server answered the fetch with an error status. */
    class EngineHttpException(private val statusCode: Int) : IOException(
        "The reading engine could not be fetched (HTTP $statusCode)."
    ) {
        /**
         * 5xx, 408 and 429 are treated as transient and retried; any other error status ends the
         * install at once.
         */
        val isRetryable: Boolean
            get() = statusCode >= 500 || statusCode == 408 || statusCode == 429
    }

    /**
     * Downloads the [platform]'s engine to disk, verifies its SHA-256, and unpacks its
     * library under [engineRoot], replacing any earlier engine there.
     *
     * [onProgress] reports an overall fraction and a stage; [isCancelled] stops the work.
     *
     * @return the installed engine directory.
     */
    fun install(
        platform: EnginePlatform,
        engineRoot: File,
        source: DownloadSource = platform.toSource(),
        onProgress: (Double, EngineStage) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): File {
        EngineLayout.engineDir(engineRoot).mkdirs()
        val download = EngineLayout.downloadTempFile(engineRoot, platform)
        downloadWithRetry(source, download, onProgress, isCancelled)
        if (isCancelled()) throw CancelledException()
        try {
            return unpack(download, platform, engineRoot, source.sha256, onProgress, isCancelled)
        } finally {
            // A cancelled download is kept so a later install can resume from its bytes. After any
            // other outcome it is deleted, including a failed unpack.
            if (!isCancelled()) download.delete()
        }
    }

    /**
     * Repeats [downloadTo] over transient failures, between [retryDelays] entries, so an
     * interrupted big archive goes on from where it stopped; a cancel or a damaged
     * verdict is never retried.
     */
    private fun downloadWithRetry(
        source: DownloadSource,
        file: File,
        onProgress: (Double, EngineStage) -> Unit,
        isCancelled: () -> Boolean,
    ) {
        var attempt = 0
        while (true) {
            try {
                return downloadTo(source, file, onProgress, isCancelled)
            } catch (error: IOException) {
                val retryable = error !is CancelledException && error !is DamagedEngineException &&
                    (error !is EngineHttpException || error.isRetryable)
                // Six delays allow seven attempts in all. The first failure after the last delay
                // is thrown as is.
                if (!retryable || attempt >= retryDelays.size || isCancelled()) throw error
                var remaining = retryDelays[attempt++]
                // Sleeps in 100 ms slices, so a cancel is noticed within about 100 ms rather than
                // after the whole delay.
                while (remaining > 0 && !isCancelled()) {
                    Thread.sleep(minOf(remaining, 100L))
                    remaining -= 100
                }
                if (isCancelled()) throw CancelledException()
            }
        }
    }

    /**
     * Streams [source] to [file], resuming after earlier bytes when the server honors
     * `Range`; a server that ignores it sends the whole source again, replacing the
     * partial file. Bytes beyond the promised size are damaged downloads, and a response
     * 416 means the resume point is stale, deletes, and surfaces as a retryable
     * failure so the next attempt starts over.
     */
    private fun downloadTo(
        source: DownloadSource,
        file: File,
        onProgress: (Double, EngineStage) -> Unit,
        isCancelled: () -> Boolean,
    ) {
        file.parentFile?.mkdirs()
        val before = if (file.isFile) file.length() else 0L
        // A file already at the promised size skips the request, and the SHA-256 check decides
        // whether it is good. When `source.bytes` is 0 the size is unknown, so the file is never
        // skipped.
        if (source.bytes > 0 && before >= source.bytes) return
        val request = Request.Builder()
            .url(source.url)
            .header("User-Agent", "GarreLia")
            .apply { if (before > 0) header("Range", "bytes=$before-") }
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 416) {
                // This is a plain IOException, so it is retried. Because the file is deleted, the
                // next attempt requests from byte 0.
                file.delete()
                throw IOException("The download could not go on from where it stopped.")
            }
            if (!response.isSuccessful) throw EngineHttpException(response.code)
            val body = response.body ?: throw DamagedEngineException()
            val served = response.header("Content-Range")
                ?.removePrefix("bytes ")?.substringBefore("-")?.trim()?.toLongOrNull()
            // Appends only when the server answered 206 from exactly our offset. For example,
            // `Content-Range: bytes 1000-4999/5000` with 1000 bytes on disk gives base 1000. Any
            // other answer rewrites the file from the start.
            val base = if (response.code == 206 && before > 0 && served == before) before else 0L
            // With base 1000 and a body of 4000, total is 5000. When the length is unknown, total
            // falls back to the promised size, and may be 0.
            val total = if (base > 0) base + maxOf(body.contentLength(), 0L)
                else body.contentLength().takeIf { it > 0 } ?: source.bytes
            body.byteStream().use { input ->
                FileOutputStream(file, base > 0).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var got = base
                    var reported = -1.0
                    while (true) {
                        if (isCancelled()) throw CancelledException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        got += read
                        if (source.bytes > 0 && got > source.bytes) {
                            // The stream is closed first so the delete is not blocked by an open
                            // handle.
                            output.close()
                            file.delete()
                            throw DamagedEngineException()
                        }
                        // The download fills 0 to 0.90 of the bar. For example, 2500 of 5000 bytes
                        // gives 0.45. `maxOf` avoids dividing by a zero total.
                        val fraction = got.toDouble() / maxOf(total, 1L) * 0.90
                        // Reports only steps of 0.2% or more. Starting from -1 makes the first
                        // read always report.
                        if (kotlin.math.abs(fraction - reported) >= 0.002) {
                            reported = fraction
                            onProgress(fraction, EngineStage.Downloading)
                        }
                    }
                }
            }
        }
    }

    /**
     * Verifies the archive, unpacks the platform's library into a staging directory
     * beside the versions, and only then puts it in place, so an interrupted unpack
     * never leaves a half-engine a later load would trust; an existing engine of this
     * build is replaced whole.
     */
    private fun unpack(
        archive: File,
        platform: EnginePlatform,
        engineRoot: File,
        expectedSha256: String,
        onProgress: (Double, EngineStage) -> Unit,
        isCancelled: () -> Boolean,
    ): File {
        onProgress(0.90, EngineStage.Checking)
        // The archive is deleted on a mismatch so the next install fetches it fresh.
        // DamagedEngineException is never retried.
        if (EngineLayout.sha256Of(archive) != expectedSha256) {
            archive.delete()
            throw DamagedEngineException()
        }
        onProgress(0.92, EngineStage.Unpacking)

        val engines = EngineLayout.engineDir(engineRoot)
        engines.mkdirs()
        // A leftover `.remove` marker is dropped: the target version is replaced
        // anyway, and every other engine is removed just below.
        File(engines, ".remove").delete()
        // A random name keeps this staging directory apart from leftovers of earlier or parallel
        // runs.
        val staging = File(engines, ".unpacking-${UUID.randomUUID()}").apply { mkdirs() }

        try {
            extractArchive(archive, platform, staging, isCancelled)
            val complete = platform.requiredFiles.all { File(staging, it).exists() }
            if (!complete) throw DamagedEngineException()
            EngineLayout.writeEngineProperties(staging, platform, expectedSha256)
            restrictPermissions(engines, staging)

            val target = EngineLayout.versionDir(engineRoot, platform)
            // The old version is removed first, since a rename onto an existing directory can
            // fail. Staging sits in the same directory, so the rename stays on one file system.
            target.deleteRecursively()
            if (!staging.renameTo(target)) {
                throw IOException("The reading engine could not be put in place.")
            }
            // Engines of other builds are removed.
            engines.listFiles()
                ?.filter { it.isDirectory && it.name.startsWith("jcef-") && it != target }
                ?.forEach { it.deleteRecursively() }
            onProgress(1.0, EngineStage.Done)
            return target
        } finally {
            // After a successful rename, staging no longer exists, so only failed runs are cleaned
            // here.
            if (staging.exists()) staging.deleteRecursively()
        }
    }

    /**
     * Limits [engines] to its owner and takes group and other write access off every
     * non-link file under [staging], where POSIX permissions are supported.
     */
    private fun restrictPermissions(engines: File, staging: File) {
        if (!FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) return
        Files.setPosixFilePermissions(engines.toPath(), PosixFilePermissions.fromString("rwx------"))
        staging.walkTopDown()
            .filter { !Files.isSymbolicLink(it.toPath()) }
            .forEach { file ->
                val path = file.toPath()
                val current = Files.getPosixFilePermissions(path)
                // Only group and other write are removed. Read and execute bits stay as they were.
                val restricted = current - setOf(PosixFilePermission.GROUP_WRITE, PosixFilePermission.OTHERS_WRITE)
                if (restricted != current) Files.setPosixFilePermissions(path, restricted)
            }
    }

    /**
     * Extracts [platform]'s entries of [archive] under [destination], containing every
     * write inside it: a path that escapes the root, or a link resolving outside it, is
     * dropped whatever its kind, and links that do not resolve inside it afterwards are
     * removed.
     */
    private fun extractArchive(
        archive: File,
        platform: EnginePlatform,
        destination: File,
        isCancelled: () -> Boolean,
    ) {
        // Canonical paths make the prefix checks below compare resolved locations. The added
        // separator rejects the root itself and sibling directories sharing its name prefix.
        val root = destination.canonicalFile
        TarArchiveInputStream(
            GzipCompressorInputStream(archive.inputStream().buffered(1 shl 20))
        ).use { stream ->
            while (true) {
                if (isCancelled()) throw CancelledException()
                val entry = stream.nextEntry ?: break
                // Entries with no library mapping are skipped, and the stream still advances past
                // them.
                val mapped = platform.libraryPathFor(entry.name) ?: continue
                val target = File(destination, mapped)
                if (!target.canonicalFile.path.startsWith(root.path + File.separator)) continue
                when {
                    entry.isDirectory -> target.mkdirs()
                    entry.isSymbolicLink -> {
                        val link = entry.linkName
                        // A link target is resolved from the link's own directory, the same way
                        // the file system will resolve it.
                        val within = File(target.parentFile, link).canonicalFile.path
                        val bounded = link.isNotEmpty() && !link.startsWith("/") &&
                            "\\" !in link && ":" !in link &&
                            within.startsWith(root.path + File.separator)
                        if (bounded) {
                            target.parentFile.mkdirs()
                            // A link that cannot be created is skipped.
                            runCatching { Files.createSymbolicLink(target.toPath(), java.nio.file.Paths.get(link)) }
                        }
                    }
                    entry.isFile -> {
                        target.parentFile.mkdirs()
                        // Never write through a symbolic link, even a dangling one.
                        if (!Files.isSymbolicLink(target.toPath())) {
                            target.outputStream().use { stream.copyTo(it, 64 * 1024) }
                            // Any execute bit in the entry's mode makes the file executable for
                            // everyone.
                            if (entry.mode and 0b001001001 != 0) target.setExecutable(true, false)
                        }
                    }
                }
            }
        }
        // Links that do not resolve inside the root are removed.
        destination.walkTopDown()
            .filter { Files.isSymbolicLink(it.toPath()) }
            .forEach { link ->
                val settled = runCatching { link.toPath().toRealPath().toFile() }.getOrNull()
                // This second pass uses the real path, following chains of links that may have
                // been created in any order. A dangling link makes `toRealPath` throw, so it
                // counts as outside and is deleted.
                if (settled == null || !settled.path.startsWith(root.path + File.separator)) {
                    link.delete()
                }
            }
    }
}
