package com.garrelia.core.readers

import java.io.File

/** Device unlock stored as one JSON file. */
class FileUnlockStore(private val file: File) : DeviceUnlockHolder {
    override fun getUnlock(): DeviceUnlock? =
        runCatching {
            // This return leaves getUnlock itself; a missing file, read error or bad JSON all give
            // null.
            if (!file.isFile) return null
            ReadersClient.json.decodeFromString(DeviceUnlock.serializer(), file.readText())
        }.getOrNull()

    override fun setUnlock(unlock: DeviceUnlock?) {
        if (unlock == null) {
            // Clearing removes the file so later reads return null.
            file.delete()
            return
        }
        file.parentFile?.mkdirs()
        // Writing a sibling temp file first means a successful rename replaces the target whole.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(ReadersClient.json.encodeToString(DeviceUnlock.serializer(), unlock))
        // If the rename fails, delete the target and rename again.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
