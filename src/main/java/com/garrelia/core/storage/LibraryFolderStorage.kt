/*
 * Maps the CloudDrive operations onto java.io.File calls under a root folder, with every caller
 * path turned into a File by resolve first. A missing item raises NotOnStorageError, while an item
 * that exists but cannot be read, written or removed raises RefusedError. Uploads go to a hidden
 * partial file beside the destination and are then renamed into place, which is why listing skips
 * dot-named entries.
 */
package com.garrelia.core.storage

import com.garrelia.core.localization.Localizer
import java.io.File
import java.util.UUID

/**
 * A library inside a folder of the device, see [CloudDrive]: paths are
 * relative to [root].
 */
class LibraryFolderStorage(private val root: File) : CloudDrive {

    /**
     * An empty normalized path selects root itself, so "" lists or reads the library folder.
     */
    private fun resolve(path: String): File {
        val relative = PathUtils.normalize(path)
        return if (relative.isEmpty()) root else File(root, relative)
    }

    override suspend fun listChildren(path: String): List<StorageItem> {
        val folder = resolve(path)
        val entries = folder.listFiles()
        // listFiles gives null both for a missing path and for one that exists but cannot be
        // listed, including a plain file, so exists() decides which error to raise.
        if (entries == null) {
            if (folder.exists()) {
                throw StorageError.RefusedError("The app may no longer read this folder. Choose it again.")
            }
            throw StorageError.NotOnStorageError(path)
        }
        return entries
            // Hidden files, such as the partial files of upload(), are not content.
            .filter { !it.name.startsWith(".") }
            .map { file ->
                StorageItem(
                    name = file.name,
                    path = PathUtils.join(path, file.name),
                    isFolder = file.isDirectory,
                    size = if (file.isFile) file.length() else null,
                    modified = file.lastModified(),
                )
            }
    }

    override suspend fun getItem(path: String): StorageItem? {
        val file = resolve(path)
        if (!file.exists()) return null
        return StorageItem(
            name = file.name,
            path = PathUtils.normalize(path),
            isFolder = file.isDirectory,
            size = if (file.isFile) file.length() else null,
            modified = file.lastModified(),
        )
    }

    override suspend fun readContent(path: String): ByteArray {
        val file = resolve(path)
        if (!file.isFile) throw StorageError.NotOnStorageError(path)
        return file.readBytes()
    }

    override suspend fun download(path: String, file: File, onProgress: ((Double) -> Unit)?) {
        val source = resolve(path)
        if (!source.isFile) throw StorageError.NotOnStorageError(path)
        // Progress is reported only once, as 1.0 after the whole copy.
        source.copyTo(file, overwrite = true)
        onProgress?.invoke(1.0)
    }

    override suspend fun upload(bytes: ByteArray, path: String) {
        val destination = resolve(path)
        val folder = destination.parentFile
        // No folders are created, so the parent must already be a folder.
        if (folder == null || !folder.isDirectory) {
            throw StorageError.NotOnStorageError(PathUtils.parent(path))
        }
        // Write to a hidden partial file first, then rename it into place.
        val partial = File(folder, ".${destination.name}.${UUID.randomUUID()}.part")
        try {
            partial.writeBytes(bytes)
            if (!partial.renameTo(destination)) {
                // The destination may already exist: remove it and try again.
                destination.delete()
                if (!partial.renameTo(destination)) throw java.io.IOException("not renamed")
            }
        } catch (error: java.io.IOException) {
            // The partial file is removed so a failed upload leaves nothing behind.
            partial.delete()
            throw StorageError.RefusedError(Localizer.localize("The app may not write in this folder. Choose it again."))
        }
    }

    override suspend fun delete(path: String) {
        val file = resolve(path)
        if (!file.exists()) throw StorageError.NotOnStorageError(path)
        // File.delete returns false for a folder that still has content, so such a folder ends in
        // RefusedError.
        if (!file.delete()) {
            throw StorageError.RefusedError(Localizer.localize("The app may not delete files in this folder."))
        }
    }
}
