package com.garrelia.core.storage

import com.garrelia.core.export.LibraryWriter
import com.garrelia.core.export.OpfCodec
import com.garrelia.core.export.SqlSession
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File
import java.util.UUID

/**
 * Persists book-record edits back to a library on a cloud drive.
 *
 * Combines [LibraryWriter] and [OpfCodec] with a [SqlSession] on a local copy
 * of `metadata.db` and the [CloudDrive] primitives. A write to `metadata.db`
 * re-reads its stamp before uploading the rebuilt database and refuses when the
 * stamp changed, instead of silently overwriting changes made elsewhere.
 * Libraries without `metadata.db` get plain files written instead.
 */
class BookStore(
    private val tempDir: File,
    private val openDatabase: (File) -> SqlSession,
) {
    data class Saved(val paths: List<String>)

    // Edit operations — use metadata.db when the library has one, else plain files

    suspend fun addBookCover(
        edited: BookRecord,
        cover: ByteArray?,
        book: BookRecord,
        drive: CloudDrive,
        driveId: String,
        now: Long = System.currentTimeMillis(),
    ): Saved {
        val storageId = extractStorageId(book, driveId)
            ?: throw StorageError.NotOnStorageError(book.title)
        val stamp = readMetadataDb(drive)
            ?: return writeCoverAndOpf(edited, cover, findBaseName(book, storageId), drive)
        return editMetadataCopy(stamp, drive) { db ->
            val result = LibraryWriter.saveBook(db, storageId, edited, if (cover != null) true else null, now)
            buildList {
                if (cover != null) {
                    val coverPath = PathUtils.join(result.folder, "cover.jpg")
                    drive.upload(cover, coverPath)
                    add(coverPath)
                }
                val opfPath = PathUtils.join(result.folder, "metadata.opf")
                drive.upload(result.opf.toByteArray(), opfPath)
                add(opfPath)
            }
        }
    }

    suspend fun addFormat(
        file: File,
        book: BookRecord,
        drive: CloudDrive,
        driveId: String,
        now: Long = System.currentTimeMillis(),
    ): Saved {
        val storageId = extractStorageId(book, driveId)
            ?: throw StorageError.NotOnStorageError(book.title)
        // "Book.EPUB" gives "epub". A name like "README" has no extension and is refused.
        val format = file.extension.lowercase()
        if (format.isEmpty()) {
            throw StorageError.RefusedError(Localizer.localize("The file to add must have an extension."))
        }
        val data = file.readBytes()
        val stamp = readMetadataDb(drive)
        if (stamp != null) {
            return editMetadataCopy(stamp, drive) { db ->
                val place = LibraryWriter.resolveFormatPlace(db, storageId, format, data.size.toLong(), now)
                val path = PathUtils.join(place.folder, place.file)
                drive.upload(data, path)
                listOf(path)
            }
        }
        // For a base of "Books/Dune", this gives "Books/Dune.epub".
        val path = findBaseName(book, storageId) + "." + format
        drive.upload(data, path)
        return Saved(listOf(path))
    }

    suspend fun removeFormat(
        file: BookFile,
        book: BookRecord,
        drive: CloudDrive,
        driveId: String,
        now: Long = System.currentTimeMillis(),
    ): Saved {
        val storageId = extractStorageId(book, driveId)
            ?: throw StorageError.NotOnStorageError(book.title)
        // This is checked before any drive access, so a refused removal touches nothing.
        if (book.files.size <= 1) {
            throw StorageError.RefusedError(
                Localizer.localize("A book keeps at least one format. Delete the book instead."),
            )
        }
        val path = StorageUri.parseUrl(file.url)?.second
            ?: throw StorageError.NotOnStorageError(file.formatName)
        val stamp = readMetadataDb(drive)
        if (stamp != null) {
            return editMetadataCopy(stamp, drive) { db ->
                try {
                    // The drive file is deleted before the record is resolved. A format known only
                    // to the record is still resolved.
                    drive.delete(path)
                } catch (_: StorageError.NotOnStorageError) {
                    // Record-only format: nothing on the drive to delete.
                }
                LibraryWriter.resolveExistingFormat(db, storageId, file.formatName, now)
                listOf(path)
            }
        }
        drive.delete(path)
        return Saved(listOf(path))
    }

    /**
     * Look up metadata.db on the drive; null when the library has none (or it
     * is a folder) — the caller then writes plain files.
     */
    private suspend fun readMetadataDb(drive: CloudDrive): StorageItem? =
        drive.getItem(METADATA_DB_FILE)?.takeIf { !it.isFolder }

    /**
     * Guarded read-modify-write — the single place the stamp check lives.
     */
    private suspend fun editMetadataCopy(
        stamp: StorageItem,
        drive: CloudDrive,
        edit: suspend (SqlSession) -> List<String>,
    ): Saved {
        // A random folder per call keeps overlapping edits from sharing one local copy.
        val folder = File(tempDir, "storage-edit-${UUID.randomUUID()}").also { it.mkdirs() }
        try {
            val local = File(folder, METADATA_DB_FILE)
            drive.download(METADATA_DB_FILE, local)
            // `use` closes the session before the local file is read for upload.
            val uploaded = openDatabase(local).use { db -> edit(db) }.toMutableList()
            val originalStamp = StorageStamp.fromResponse(stamp)
            val current = drive.getItem(METADATA_DB_FILE)
            // Refuses only when the stamp was known at the start and the database still exists
            // with a different stamp. If it vanished meanwhile, or the first stamp was unknown,
            // the rebuilt copy is uploaded.
            if (current != null
                && StorageStamp.fromResponse(current) != originalStamp
                && originalStamp.hasValue()
            ) {
                throw concurrentEditError()
            }
            // This runs after the check passes, so an edit that is refused never replaces the
            // drive's `metadata.db`.
            drive.upload(local.readBytes(), METADATA_DB_FILE)
            uploaded.add(METADATA_DB_FILE)
            return Saved(uploaded)
        } finally {
            // Runs on refusal and on failure too, so no local database copy outlives the call.
            folder.deleteRecursively()
        }
    }

    /**
     * Library without metadata.db: writes the cover (if given) and an OPF next
     * to the book's files, reusing an image already there as the cover.
     */
    private suspend fun writeCoverAndOpf(
        book: BookRecord,
        cover: ByteArray?,
        basePath: String,
        drive: CloudDrive,
    ): Saved {
        val paths = ArrayList<String>()
        val coverName = PathUtils.fileName(basePath)
        if (cover != null) {
            val coverPath = "$basePath.jpg"
            drive.upload(cover, coverPath)
            paths.add(coverPath)
        }
        // A failed listing counts as no existing cover. The match ignores case, so "Dune.PNG" is
        // reused for base "Books/Dune".
        val existingCover = runCatching { drive.listChildren(PathUtils.parent(basePath)) }
            .getOrDefault(emptyList())
            .firstOrNull { item ->
                !item.isFolder
                    && item.name.substringBeforeLast('.').equals(coverName, ignoreCase = true)
                    && item.name.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS
            }?.name

        // Each plain-file write gets a fresh identifier.
        val identifier = UUID.randomUUID().toString().lowercase()
        // This is a name relative to the OPF, matching the `$basePath.jpg` upload above.
        val resolvedCover = if (cover != null) "$coverName.jpg" else existingCover
        val opf = OpfCodec.buildOpf(book, identifier, null, resolvedCover,
            book.updatedAt ?: System.currentTimeMillis(), book.media)
        val opfPath = "$basePath.opf"
        drive.upload(opf.toByteArray(), opfPath)
        paths.add(opfPath)
        return Saved(paths)
    }

    /** Path of the book's first file on the drive without its extension, else [id]. */
    private fun findBaseName(book: BookRecord, id: String): String {
        // The first file whose URL parses decides. "Books/Dune.epub" gives "Books/Dune". With
        // none, the storage id is the base.
        for (file in book.files) {
            StorageUri.parseUrl(file.url)?.second?.let { path ->
                return path.substringBeforeLast('.')
            }
        }
        return id
    }

    companion object {
        private const val METADATA_DB_FILE = "metadata.db"

        private val IMAGE_EXTENSIONS = setOf(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "tif", "tiff", "heic",
        )

        /**
         * Pull the `{bookId}` out of a `storage:{driveId}:{bookId}` id for the given
         * [driveId], or null if the record is not this storage's.
         */
        fun extractStorageId(book: BookRecord, driveId: String): String? {
            // The drive id may come with or without "storage:". Both "abc" and "storage:abc" give
            // prefix "storage:abc:", so "storage:abc:42" yields "42" and "storage:abc:" yields
            // null.
            val prefix = "storage:${driveId.removePrefix("storage:")}:"
            if (!book.id.startsWith(prefix)) return null
            return book.id.removePrefix(prefix).takeIf { it.isNotEmpty() }
        }

        fun concurrentEditError(): StorageError.RefusedError =
            StorageError.RefusedError(
                Localizer.localize(
                    "The library's database changed on the storage while it was being edited. "
                        + "Refresh the library, then edit again.",
                ),
            )
    }
}
