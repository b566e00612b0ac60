@file:JvmName("ReadingThemeUpdater")

package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.CustomReadingTheme
import com.garrelia.core.reader.PictureUtils
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import com.garrelia.core.reader.RGBColor
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import androidx.compose.material3.Slider

// --- Reading theme and pictures ----------------------------------------------------------

/** The background picture file of a theme version; [editingDark] picks the dark version's file. */
fun backgroundFile(theme: ReadingTheme, editingDark: Boolean = false): File =
    File(File(AppDirectories.dataDir, "ReaderBackground"),
        PictureUtils.pictureFileName(theme, editingDark))

/** Steps down large pictures (`scaledSize`) and recompresses them as JPEG. */
fun resizeToJpeg(bytes: ByteArray): ByteArray? {
    val src = decodeImage(bytes) ?: return null
    // Bake the photo's EXIF orientation into the pixels, so a shot saved with a rotation flag
    // isn't drawn sideways once the re-encoded file no longer carries the flag.
    val orientation = PictureUtils.readJpegOrientation(bytes)
    val rotatedSwap = orientation in 5..8  // 5..8 swap width and height
    // `scaledSize` gets the upright dimensions, so tw and th are the final output size for every
    // orientation.
    val (tw, th) = PictureUtils.scaledSize(
        if (rotatedSwap) src.height else src.width,
        if (rotatedSwap) src.width else src.height,
    )
    // A zero-sized result gives null: the import reports it as unreadable, while `writePicture`
    // stores the bytes unchanged.
    if (tw <= 0 || th <= 0) return null
    val out = BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    // JPEG has no alpha, so transparent areas of a PNG or GIF are painted over white.
    g.color = Color.WHITE
    g.fillRect(0, 0, tw, th)
    g.transform(orientationTransform(orientation, tw.toDouble(), th.toDouble()))
    // For orientations 5..8 the source is drawn into a th × tw box, and the transform turns it
    // upright into the tw × th canvas.
    if (rotatedSwap) g.drawImage(src, 0, 0, th, tw, null) else g.drawImage(src, 0, 0, tw, th, null)
    g.dispose()
    val writers = ImageIO.getImageWritersByFormatName("jpg")
    // `next()` throws when no JPEG writer is registered; the import's `runCatching` turns that
    // into the same error as an unreadable file.
    val writer = writers.next()
    val baos = ByteArrayOutputStream()
    ImageIO.createImageOutputStream(baos).use { ios ->
        writer.output = ios
        val param = writer.defaultWriteParam
        param.compressionMode = ImageWriteParam.MODE_EXPLICIT
        // JPEG quality on a 0..1 scale.
        param.compressionQuality = 0.85f
        writer.write(null, IIOImage(out, null, null), param)
        // The writer is disposed inside `use`, before the stream is closed and flushed into
        // `baos`.
        writer.dispose()
    }
    return baos.toByteArray()
}

/** Decodes with a subsample so the biggest pictures never blow up memory; null when unreadable. */
fun decodeImage(bytes: ByteArray): BufferedImage? = runCatching {
    ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { iis ->
        iis ?: return@runCatching null
        // Only the first reader that accepts the stream is tried.
        val reader = ImageIO.getImageReaders(iis).asSequence().firstOrNull() ?: return@runCatching null
        try {
            reader.input = iis
            // Only the header is read here, to pick the subsample before any pixels are decoded.
            val subsample = PictureUtils.sampleSize(reader.getWidth(0), reader.getHeight(0))
            val param = reader.defaultReadParam
            // A subsample of 2 keeps every second pixel in each direction, so a quarter of the
            // pixels are decoded.
            if (subsample > 1) param.setSourceSubsampling(subsample, subsample, 0, 0)
            reader.read(0, param)
        } finally {
            // The reader is disposed even when decoding throws; `runCatching` then yields null.
            reader.dispose()
        }
    }
}.getOrNull()

/** The affine transform that undoes a JPEG EXIF orientation (1–8). The plain four (1,3,6,8) are
 *  rotations; the mirrored four (2,4,5,7) add a flip. */
fun orientationTransform(orientation: Int, w: Double, h: Double): java.awt.geom.AffineTransform {
    val t = java.awt.geom.AffineTransform()
    when (orientation) {
        2 -> { t.translate(w, 0.0); t.scale(-1.0, 1.0) }                       // flip horizontal
        3 -> { t.translate(w, h); t.rotate(Math.PI) }                          // 180°
        4 -> { t.translate(0.0, h); t.scale(1.0, -1.0) }                       // flip vertical
        5 -> { t.rotate(Math.PI / 2); t.scale(1.0, -1.0) }                     // transpose
        // Example for 6 with a drawn box th wide and tw high: a point (x, y) maps to (w − y, x),
        // so y in 0..tw lands in 0..w and x in 0..th lands in 0..h.
        6 -> { t.translate(w, 0.0); t.rotate(Math.PI / 2) }                    // 90° CW
        7 -> { t.translate(w, h); t.rotate(Math.PI / 2); t.scale(-1.0, 1.0) }  // transverse
        8 -> { t.translate(0.0, h); t.rotate(-Math.PI / 2) }                   // 90° CCW
        else -> Unit                                                            // 1 and others: no transform
    }
    return t
}

fun RGBColor.toComposeColor(): androidx.compose.ui.graphics.Color =
    androidx.compose.ui.graphics.Color(toArgb().toInt())

fun loadBitmap(file: File): ImageBitmap? = com.garrelia.desktop.ImageFileCache.loadImage(file)

/** Whether a theme version's picture file exists. Reads `library.artworkRevision` so Compose
 *  checks again once a save, delete or reset bumps it. */
fun backgroundExists(library: LibraryController, theme: ReadingTheme, editingDark: Boolean): Boolean {
    @Suppress("UNUSED_EXPRESSION") library.artworkRevision
    return backgroundFile(theme, editingDark).exists()
}

fun loadBackground(library: LibraryController, theme: ReadingTheme, editingDark: Boolean): ImageBitmap? {
    @Suppress("UNUSED_EXPRESSION") library.artworkRevision  // track: re-read when the picture changes
    return com.garrelia.desktop.ImageFileCache.loadImage(backgroundFile(theme, editingDark))
}

/** The picture to draw behind the reader, or null when the settings switch it off for [inDark]. */
fun readerBackground(library: LibraryController, settings: ReadingSettings, inDark: Boolean): ImageBitmap? =
    if (!settings.isTexturedOnDevice(inDark)) null
    else loadBackground(library, settings.theme, settings.isDarkThemeActive(inDark))

/** The picture file for a theme version, as a thumbnail. */
fun loadBitmapFor(theme: ReadingTheme, editingDark: Boolean): ImageBitmap? =
    com.garrelia.desktop.ImageFileCache.loadThumbnail(backgroundFile(theme, editingDark))

/** Draws the part of [bitmap] chosen by [PictureUtils.computeCropBounds] into [rect]; [alpha]
 *  fades the whole picture. */
fun DrawScope.drawBitmapInRect(
    bitmap: ImageBitmap, alpha: Double, rect: Rect,
) {
    // Null crop bounds draw nothing.
    val (left, top, right, bottom) = PictureUtils.computeCropBounds(
        bitmap.width, bitmap.height, rect.width.toDouble(), rect.height.toDouble(),
    ) ?: return
    drawImage(
        image = bitmap,
        srcOffset = IntOffset(left, top),
        srcSize = IntSize(right - left, bottom - top),
        dstOffset = IntOffset(rect.left.roundToInt(), rect.top.roundToInt()),
        dstSize = IntSize(rect.width.roundToInt(), rect.height.roundToInt()),
        alpha = alpha.toFloat().coerceIn(0f, 1f),
    )
}

/** Draws a picture behind the content over the whole area, faded by [alpha] (1 = fully visible,
 *  0 = hidden). Without a bitmap the modifier is returned unchanged. */
fun Modifier.drawBackgroundImage(bitmap: ImageBitmap?, alpha: Double): Modifier {
    if (bitmap == null) return this
    return drawBehind { drawBitmapInRect(bitmap, alpha, Rect(Offset.Zero, size)) }
}

/** The book page behind the reading text, as a modifier: the page color when [drawFill] is set,
 *  then the reader picture (if any) into each of [visibleRects], or over the whole area when the
 *  list is empty. */
fun Modifier.backgroundModifier(
    library: LibraryController,
    settings: ReadingSettings,
    inDark: Boolean,
    visibleRects: List<Rect> = emptyList(),
    drawFill: Boolean = true,
): Modifier {
    // Colors, bitmap and opacity are resolved once, when the modifier is built, so the draw lambda
    // does no file or cache lookups per frame.
    val fill = settings.colors(inDark).background.toComposeColor()
    val bitmap = readerBackground(library, settings, inDark)
    // A null opacity hides the picture even when a bitmap was loaded.
    val opacity = PictureUtils.getBrightness(settings, hasCustomImage = bitmap != null, dark = inDark)
    return drawBehind {
        if (drawFill) drawRect(fill)
        if (bitmap != null && opacity != null) {
            // An empty list means the whole area; a non-empty list draws the picture once per
            // rectangle.
            val rects = visibleRects.ifEmpty { listOf(Rect(Offset.Zero, size)) }
            for (rect in rects) drawBitmapInRect(bitmap, opacity, rect)
        }
    }
}

/** Applies [transform] to the editing version's custom theme of [theme] (the dark one, created
 *  when missing, when [editingDark]) and stores the result in [record]'s settings, switching the
 *  settings to [theme] first. */
fun updateThemeSettings(
    library: LibraryController,
    record: BookRecord,
    theme: ReadingTheme,
    editingDark: Boolean,
    transform: (CustomReadingTheme) -> CustomReadingTheme,
) {
    BookSettingsUpdater.updateBookSettings(library, record) { settings ->
        val resolved = if (settings.theme == theme) settings else settings.withTheme(theme)
        val current = if (editingDark) {
            // The light version always exists; the dark one is created on first edit.
            resolved.darkLook(theme) ?: resolved.darkDefault(theme)
        } else {
            resolved.effectiveLook(theme)
        }
        resolved.withLook(transform(current), theme, editingDark)
    }
}

// MARK: - Importing and changing pictures

/** The error raised when a dark-version picture is imported while
 *  [BookSettingsUpdater.isDarkMode] is false. */
val darkThemeNote: String get() = Localizer.localize("A theme\u2019s own dark look comes with supporting the app.")

/** Copies the user's own picture in as the background of [record]'s current theme version. */
suspend fun importPicture(
    library: LibraryController,
    file: File,
    record: BookRecord,
    inDark: Boolean,
) {
    // Checked before any file work, so a refused dark import writes nothing. The error's message
    // is `darkThemeNote`, which the picker shows as is.
    if (inDark && !BookSettingsUpdater.isDarkMode(library)) {
        error(darkThemeNote)
    }
    val target = PictureUtils.pictureTheme(BookSettingsUpdater.settingsFor(library, record))
    withContext(Dispatchers.IO) {
        // Decode, scale and re-encode straight to the target: the JPEG goes to a staged file that
        // is then renamed over the picture (copied when the rename fails).
        val jpeg = runCatching { resizeToJpeg(file.readBytes()) }.getOrNull()
            ?: throw IllegalStateException(
                Localizer.localize("The picture could not be read."))
        val pictureFile = backgroundFile(target, inDark)
        pictureFile.parentFile?.mkdirs()
        // The staged file sits in the same directory as the target, so the rename stays on one
        // file system, and a failed write leaves the old picture untouched.
        val staged = File(pictureFile.parentFile, "${pictureFile.name}.new")
        staged.writeBytes(jpeg)
        // `File.renameTo` is platform dependent and can return false when the target already
        // exists, so a copy with overwrite is the fallback.
        if (!staged.renameTo(pictureFile)) {
            staged.copyTo(pictureFile, overwrite = true)
            staged.delete()
        }
    }
    // The revision is bumped only after the file is in place, so readers re-load the new picture.
    library.artworkRevision++
    if (inDark) {
        // Importing a dark picture switches the dark version's picture on.
        updateThemeSettings(library, record, target, editingDark = true) { it.copy(hasPicture = true) }
    } else {
        BookSettingsUpdater.updateBookSettings(library, record) { PictureUtils.withPictureTheme(it, target) }
    }
}

/** Writes the given bytes to the theme version's background file and bumps the revision to
 *  re-read it. */
fun writePicture(library: LibraryController, bytes: ByteArray, theme: ReadingTheme, editingDark: Boolean = false) {
    val file = backgroundFile(theme, editingDark).apply { parentFile?.mkdirs() }
    // Same resize the import path applies; `resizeToJpeg` decodes with a subsample, so memory
    // stays bounded. Bytes it can't downscale are stored as they are.
    val out = resizeToJpeg(bytes) ?: bytes
    file.writeBytes(out)
    library.artworkRevision++
}

/** Deletes this book's picture file for the editing version. In light mode the picture is
 *  cleared through [PictureUtils.removePicture]; in dark mode the dark version's picture is
 *  switched off when the book has its own dark theme. */
fun clearBookPicture(library: LibraryController, record: BookRecord, editingDark: Boolean) {
    val settings = BookSettingsUpdater.settingsFor(library, record)
    val theme = PictureUtils.pictureTheme(settings)
    // A missing file is not an error; the revision is bumped regardless of the delete result.
    backgroundFile(theme, editingDark).delete()
    library.artworkRevision++
    if (!editingDark) {
        BookSettingsUpdater.updateBookSettings(library, record) { PictureUtils.withAdjustedTheme(it, theme) }
    } else if (settings.hasDarkLook(theme)) {
        updateThemeSettings(library, record, theme, editingDark = true) { it.copy(hasPicture = false) }
    }
}

/** Turns THIS book's picture on or off for the editing version. */
fun setBookPicture(library: LibraryController, record: BookRecord, hasPicture: Boolean, editingDark: Boolean) {
    val theme = BookSettingsUpdater.settingsFor(library, record).theme
    updateThemeSettings(library, record, theme, editingDark) { it.copy(hasPicture = hasPicture) }
}

/** Stores THIS book's own picture transparency. */
fun setBookTransparency(library: LibraryController, record: BookRecord, transparency: Double, editingDark: Boolean) {
    val theme = BookSettingsUpdater.settingsFor(library, record).theme
    updateThemeSettings(library, record, theme, editingDark) {
        // The stored value is the opacity, not the slider position.
        it.copy(pictureOpacity = PictureUtils.invertClamped(transparency))
    }
}

// MARK: - Deleting picture files

/** Deletes both picture files (light and dark) of one theme version and bumps the revision when
 *  either was removed. */
fun removeThemePictures(library: LibraryController, theme: ReadingTheme) {
    // Both deletes are evaluated into separate values first; writing `a.delete() || b.delete()`
    // would skip the dark file whenever the light one was removed.
    val removed = backgroundFile(theme, editingDark = false).delete()
    val removedDark = backgroundFile(theme, editingDark = true).delete()
    if (removed || removedDark) library.artworkRevision++
}

/** Removes the book's dark picture and resets its dark theme, when [BookSettingsUpdater.isDarkMode]
 *  holds and the book has no dark theme of its own. */
fun resetBookPicture(library: LibraryController, record: BookRecord) {
    val settings = BookSettingsUpdater.settingsFor(library, record)
    val theme = PictureUtils.pictureTheme(settings)
    // No change unless dark mode is on and the book has no dark theme of its own.
    if (!BookSettingsUpdater.isDarkMode(library) || settings.hasDarkLook(theme)) return
    val lightFile = backgroundFile(theme, editingDark = false)
    val darkFile = backgroundFile(theme, editingDark = true)
    // The old dark file is deleted before the copy, so a failed copy leaves no stale dark picture
    // behind.
    darkFile.delete()
    // Carry the light picture over as the dark one when the version uses it; a failed copy is ignored.
    if (settings.isTextured(theme) && lightFile.exists()) {
        runCatching { lightFile.copyTo(darkFile, overwrite = true) }
    }
    library.artworkRevision++
    BookSettingsUpdater.updateBookSettings(library, record) {
        (if (it.theme != theme) it.withTheme(theme) else it).resetTheme(theme)
    }
}

/** Removes the dark picture file and the book's dark theme, then deletes that theme's sound file. */
fun clearBookBackground(library: LibraryController, record: BookRecord) {
    val settings = BookSettingsUpdater.settingsFor(library, record)
    val theme = PictureUtils.pictureTheme(settings)
    if (!BookSettingsUpdater.isDarkMode(library)) return
    // The sound file is read before `clearTheme`, because the dark theme entry that names it is
    // gone once the settings are updated.
    val sound = settings.darkLook(theme)?.sound?.file
    if (backgroundFile(theme, editingDark = true).delete()) library.artworkRevision++
    BookSettingsUpdater.updateBookSettings(library, record) { it.removeDarkLook(theme) }
    // The sound is deleted only after the settings no longer refer to it.
    sound?.let { deleteSoundFile(library, it) }
}

// MARK: - Theme picture picker

/** Lets the user choose an image file; null when the dialog is cancelled. */
private fun pickImageFile(): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = Localizer.localize("A Picture from Files\u2026")
        fileFilter = FileNameExtensionFilter(
            Localizer.localize("Pictures"),
            "jpg", "jpeg", "png", "gif", "bmp",
        )
    }
    // With a null parent the dialog is tied to no window; it blocks the calling thread until
    // closed.
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/**
 * The picture controls of ONE theme version: chips that switch the picture off and on, a button
 * to choose a file, and, once the version has a picture, its transparency slider and a remove
 * button. [editingDark] edits the version's dark settings and its dark file.
 */
@Composable
fun ThemePictureControls(record: BookRecord, editingDark: Boolean = false) {
    val library = LocalAppState.current
    val scope = rememberCoroutineScope()
    // Kept across recompositions; cleared when a new import starts.
    var error by remember { mutableStateOf<String?>(null) }
    val settings = BookSettingsUpdater.settingsFor(library, record)
    val theme = settings.theme
    val themeEntry = settings.effectiveLook(theme, editingDark)
    // Re-checked whenever a save, delete or reset bumps the revision.
    val hasBackground = backgroundExists(library, theme, editingDark)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            Localizer.localize("Background"),
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FilterChip(
                selected = !themeEntry.hasPicture,
                onClick = { setBookPicture(library, record, false, editingDark) },
                label = { Text(Localizer.localize("No Picture")) },
            )
            FilterChip(
                selected = themeEntry.hasPicture,
                onClick = { setBookPicture(library, record, true, editingDark) },
                label = { Text(Localizer.localize("Picture")) },
            )
            Spacer(Modifier.width(4.dp))

            OutlinedButton(
                onClick = {
                    val file = pickImageFile() ?: return@OutlinedButton
                    error = null
                    scope.launch {
                        error = try {
                            importPicture(library, file, record, editingDark)
                            null
                        } catch (error2: Exception) {
                            // An exception without a message falls back to the generic text.
                            error2.message ?: Localizer.localize("The picture could not be read.")
                        }
                    }
                },
            ) {
                Text(
                    if (hasBackground) Localizer.localize("Another Picture\u2026")
                    else Localizer.localize("Choose a Picture\u2026")
                )
            }
        }

        // Picture mode is on, but no file has been chosen yet.
        if (themeEntry.hasPicture && !hasBackground) {
            Text(Localizer.localize("Choose a picture: it is shown behind the text."),
                style = MaterialTheme.typography.bodySmall)
        }

        if (themeEntry.hasPicture && hasBackground) {
            // `%1$@` is filled with the formatted percentage.
            Text(Localizer.localize("Picture Transparency: %1\$@", PictureUtils.formatPercent(themeEntry.pictureOpacity)))
            Slider(
                value = PictureUtils.invertClamped(themeEntry.pictureOpacity).toFloat(),
                onValueChange = { setBookTransparency(library, record, it.toDouble(), editingDark) },
                valueRange = 0f..1f,
                steps = 19,
            )
            TextButton(onClick = { clearBookPicture(library, record, editingDark) }) {
                Text(Localizer.localize("Remove"))
            }
        }

        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
