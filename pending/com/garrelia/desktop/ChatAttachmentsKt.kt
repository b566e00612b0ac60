package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.ReactionFormatter
import com.garrelia.core.readers.ReadersMessage
import java.awt.Color
import java.awt.FileDialog
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadAttachmentFile(
    appState: AppState,
    message: ReadersMessage,
    index: Int = 0,
    showErrors: Boolean = false
): File? = withContext(Dispatchers.IO) {
    val name = message.files?.getOrNull(index)?.name
        ?: message.attachment?.files?.getOrNull(index)?.name
        ?: message.attachment?.name
        ?: "file"
    // The folder is keyed by message and index, so equal file names from different messages don't
    // collide.
    val dir = File(AppDirectories.dataDir, "chat/${message.messageId}-$index").also { it.mkdirs() }
    val file = File(dir, sanitizeFileName(name, "file"))
    // Reuse a previously downloaded copy
    if (file.exists() && file.length() > 0) return@withContext file
    try {
        appState.navigationState.client.downloadMessageFile(message.messageId, index, file)
    } catch (failure: Throwable) {
        // Only ApiException is reported, and only when asked; any failure yields null.
        if (showErrors && failure is ApiException) appState.reportError(failure.message)
        null
    }
}

private fun saveFileCopy(source: File) {
    val dialog = FileDialogs.createFileDialog(Localizer.localize("Save"), FileDialog.SAVE)
    dialog.file = source.name
    dialog.isVisible = true
    // A null directory means the dialog was cancelled.
    val directory = dialog.directory ?: return
    val fileName = dialog.file ?: source.name
    source.copyTo(File(directory, fileName), overwrite = true)
}

fun pickFileToSend(): File? {
    val dialog = FileDialogs.createFileDialog(Localizer.localize("Send a Photo or File"), FileDialog.LOAD)
    dialog.isVisible = true
    val fileName = dialog.file ?: return null
    return File(dialog.directory, fileName)
}

fun probeMimeType(file: File): String? =
    runCatching { Files.probeContentType(file.toPath()) }.getOrNull() ?: when (file.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        else -> null
    }

fun compressImage(file: File, maxBytes: Long): File? {
    val original = runCatching { ImageIO.read(file) }.getOrNull() ?: return null
    val longEdge = maxOf(original.width, original.height)
    // An image already within 2048 px on its long edge and within maxBytes is returned as is, not
    // re-encoded, so it may not be a JPEG.
    if (longEdge <= 2048 && file.length() <= maxBytes) return file
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    // Shrink the long edge by a quarter each round until the JPEG fits
    var targetEdge = minOf(2048, longEdge)
    while (targetEdge >= 200) {
        // For example, a 4000 px long edge with a 2048 target gives a scale of 0.512.
        val scale = targetEdge.toDouble() / longEdge
        val resized = BufferedImage(
            (original.width * scale).toInt().coerceAtLeast(1),
            (original.height * scale).toInt().coerceAtLeast(1),
            BufferedImage.TYPE_INT_RGB
        )
        val graphics = resized.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // The canvas is RGB with no alpha, so transparent areas are filled with white.
        graphics.drawImage(original, 0, 0, resized.width, resized.height, Color.WHITE, null)
        graphics.dispose()
        // Each size is tried at three qualities before the image is shrunk further.
        for (quality in listOf(0.8f, 0.6f, 0.45f)) {
            val buffer = ByteArrayOutputStream()
            ImageIO.createImageOutputStream(buffer).use { output ->
                writer.output = output
                writer.write(
                    null,
                    IIOImage(resized, null, null),
                    writer.defaultWriteParam.apply {
                        compressionMode = ImageWriteParam.MODE_EXPLICIT
                        compressionQuality = quality
                    }
                )
            }
            if (buffer.size() <= maxBytes) {
                return File.createTempFile(file.nameWithoutExtension + "-", ".jpg").apply {
                    writeBytes(buffer.toByteArray())
                    deleteOnExit()
                }
            }
        }
        // Integer shrink by a quarter: 2048, 1536, 1152, 864, 648, 486, 364, 273, 204, then 153
        // ends the loop, so 200 px is the smallest edge tried.
        targetEdge = targetEdge * 3 / 4
    }
    // Reached when even the smallest size at quality 0.45 exceeds maxBytes.
    return null
}

suspend fun prepareUpload(appState: AppState, file: File): DraftMessage? {
    val limits = appState.navigationState.fetchChatLimits()
    val mime = probeMimeType(file)
    // An unknown MIME type is sent as a plain file, not a photo.
    if (mime?.startsWith("image/") != true) {
        // Without limits the file checks are skipped and the file is sent unchecked.
        if (limits != null) {
            if (!limits.hasRoom) {
                appState.reportError(Localizer.localize("Unable to upload files due to space.")); return null
            }
            if (limits.file.left == 0) {
                appState.reportError(
                    ReactionFormatter.instance.buildSendLimitMessage(limits.file, Localizer.localize("files"))
                )
                return null
            }
            if (file.length() > limits.file.largest) {
                appState.reportError(
                    ReactionFormatter.instance.buildFileLimitMessage(
                        file.length(),
                        Localizer.localize("A file"),
                        limits.file
                    )
                )
                return null
            }
        }
        return DraftMessage(file = file, limits = limits, isFile = true)
    }
    if (limits != null && limits.photo.left == 0) {
        appState.reportError(
            ReactionFormatter.instance.buildSendLimitMessage(limits.photo, Localizer.localize("photos"))
        )
        return null
    }
    // With no known limits, photos are held to 500 KiB, which is 512000 bytes.
    val photoLimit = limits?.photo?.largest ?: 500 * 1024L
    val prepared = withContext(Dispatchers.IO) { compressImage(file, photoLimit) }
    if (prepared == null) {
        appState.reportError(Localizer.localize("This photo could not be made small enough to send."))
        return null
    }
    return DraftMessage(file = prepared, limits = limits, isFile = false)
}
