package com.garrelia.core.reader

import com.garrelia.core.localization.Localizer
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

object PictureUtils {
    fun pictureFileName(theme: ReadingTheme): String = pictureFileName(theme, dark = false)

    fun pictureFileName(theme: ReadingTheme, dark: Boolean): String {
        val suffix = if (dark) "-dark" else ""
        val n = theme.customNumber
        return when {
            // Custom number 1 has no number in its name: n=1 dark gives "picture-dark.jpg", and
            // n=2 dark gives "picture-2-dark.jpg".
            n != null -> if (n == 1) "picture$suffix.jpg" else "picture-$n$suffix.jpg"
            else -> "picture-${theme.name}$suffix.jpg"
        }
    }

    fun pictureFileNameFor(id: String): String {
        // Only letters, digits, '-' and '_' survive, so separators such as '/' or '.' cannot reach
        // the file name. An id with nothing left maps to "picture-theme.jpg".
        val sanitized = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        val base = if (sanitized.isEmpty()) "theme" else sanitized
        return "picture-$base.jpg"
    }

    fun pictureTheme(settings: ReadingSettings): ReadingTheme = settings.theme

    fun withPictureTheme(settings: ReadingSettings, theme: ReadingTheme): ReadingSettings {
        // The looks of the resulting current theme are marked as having a picture, whether or not
        // the theme was switched.
        val switched = if (settings.theme != theme) settings.withTheme(theme) else settings
        return switched.withLook(switched.currentTheme.copy(hasPicture = true))
    }

    fun withAdjustedTheme(settings: ReadingSettings, theme: ReadingTheme): ReadingSettings =
        settings.withLook(settings.effectiveLook(theme).copy(hasPicture = false), theme)

    fun invertClamped(value: Double): Double = (1 - value).coerceIn(0.0, 1.0)

    /**
     * The fraction is inverted before display, so 0.25 shows as 75%.
     */
    fun formatPercent(screenFraction: Double): String =
        Localizer.localize("%1\$@%", (invertClamped(screenFraction) * 100).roundToInt())

    /**
     * Null unless bold is resolved for this mode and a custom image exists.
     */
    fun getBrightness(settings: ReadingSettings, hasCustomImage: Boolean, dark: Boolean): Double? =
        if (settings.isTexturedOnDevice(dark) && hasCustomImage) {
            settings.activeTheme(dark).pictureOpacity.coerceIn(0.0, 1.0)
        } else null

    class LruCache<T>(private val limit: Int) {
        /**
         * The true flag orders by access, so reads refresh an entry. Once size passes limit, the
         * least recently used path is evicted.
         */
        private val map = object : LinkedHashMap<String, Pair<Long, T?>>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: Map.Entry<String, Pair<Long, T?>>?): Boolean =
                size > limit
        }

        @Synchronized
        fun getOrCompute(path: String, stamp: Long, load: () -> T?): T? {
            // A stored value, null included, is reused only while the stamp is unchanged. A new
            // stamp forces a reload.
            map[path]?.let { (storedStamp, value) ->
                if (storedStamp == stamp) return value
            }
            // A missing file (stamp -1) caches null without calling load. A load that throws is
            // cached as null until the stamp changes.
            val loaded = if (stamp == -1L) null else runCatching { load() }.getOrNull()
            map[path] = stamp to loaded
            return loaded
        }

        companion object FileStampKeys {
            /**
             * Mixes modification time with length shifted by 20 bits; -1 marks a missing file.
             */
            fun fileStamp(file: File): Long =
                if (file.exists()) file.lastModified() xor (file.length() shl 20) else -1L
        }
    }

    /**
     * Placement of an aspect-fill crop of the source image: where the source is drawn
     * inside the canvas (so it covers it) at which scale.
     */
    data class Placement(val left: Double, val top: Double, val width: Double, val height: Double)

    /**
     * Scale factor = max(cw/iw, ch/ih) (largest value keeps the source covering the canvas).
     * Returns null if any dimension is non-positive. The scaled source is centered on the canvas.
     */
    fun computePlacement(iw: Double, ih: Double, cw: Double, ch: Double): Placement? {
        if (iw <= 0 || ih <= 0 || cw <= 0 || ch <= 0) return null
        val factor = max(cw / iw, ch / ih)
        val width = iw * factor
        val height = ih * factor
        // This puts the source at the CENTER of the canvas (negative offsets get clipped)
        val x = (cw - width) / 2
        val y = (ch - height) / 2
        return Placement(x, y, width, height)
    }

    /**
     * Maps the canvas's visible rect back into the source's pixel space via computePlacement.
     * Returns null when no placement can be computed or when the computed bounds are empty,
     * so callers only ever crop inside source bounds.
     */
    fun computeCropBounds(iw: Int, ih: Int, cw: Double, ch: Double): IntArray? {
        val placement = computePlacement(iw.toDouble(), ih.toDouble(), cw, ch) ?: return null
        // Equals the placement factor, because width is iw * factor.
        val scale = placement.width / iw.toDouble()

        fun nx(cx: Double): Double = ((cx - placement.left) / scale).coerceIn(0.0, iw.toDouble())
        fun ny(cy: Double): Double = ((cy - placement.top) / scale).coerceIn(0.0, ih.toDouble())

        // For 200x100 on 100x100 this gives [50, 0, 150, 100], the centered visible crop.
        val x0 = nx(0.0).roundToInt()
        val y0 = ny(0.0).roundToInt()
        val x1 = nx(cw).roundToInt()
        val y1 = ny(ch).roundToInt()
        return if (x1 <= x0 || y1 <= y0) null else intArrayOf(x0, y0, x1, y1)
    }

    /**
     * Loads the pictures of every theme the settings report one for; themes whose
     * loader returns null are skipped.
     */
    fun collectVisiblePictures(
        settings: ReadingSettings,
        source: (ReadingTheme) -> ByteArray?,
    ): Map<ReadingTheme, ByteArray> =
        ReadingTheme.entries
            .filter { theme -> settings.isTextured(theme) }
            .mapNotNull { theme -> source(theme)?.let { theme to it } }
            .toMap()

    /**
     * Loads the picture of every theme whose configured look has hasPicture set.
     * Order is [ReadingTheme.entries]. Themes whose loader returns null are skipped.
     */
    fun collectThemedPictures(
        settings: ReadingSettings,
        source: (ReadingTheme) -> ByteArray?,
    ): Map<ReadingTheme, ByteArray> =
        ReadingTheme.entries
            .filter { theme -> settings.darkLook(theme)?.hasPicture == true }

            .mapNotNull { theme -> source(theme)?.let { theme to it } }
            .toMap()

    /**
     * JPEG EXIF orientation (1..8, EXIF tag 274) parsed from the file bytes, or 1
     * when the tag is absent / the header is malformed.
     */
    fun readJpegOrientation(bytes: ByteArray): Int {
        // A JPEG must open with the SOI marker FF D8.
        if (bytes.size < 4 ||
            bytes[0].unsignedByte() != 0xFF ||
            bytes[1].unsignedByte() != 0xD8
        ) return 1
        var pos = 2
        // Stops at the first byte that is not a marker prefix, treating the stream as having no
        // orientation.
        while (pos + 4 <= bytes.size && bytes[pos].unsignedByte() == 0xFF) {
            val marker = bytes[pos + 1].unsignedByte()
            // EOI and SOS (entropy data follows): no further header segments to scan.
            if (marker == 0xD9 || marker == 0xDA) return 1
            // The big-endian segment length includes its own two bytes, so values below 2 are
            // malformed.
            val length = (bytes[pos + 2].unsignedByte() shl 8) or bytes[pos + 3].unsignedByte()
            if (length < 2) return 1
            val contentStart = pos + 4
            // Clamped to the buffer, so truncated files bound every later read.
            val contentEnd = minOf(bytes.size, pos + 2 + length)
            if (marker == 0xE1) { // APP1 = EXIF
                // TIFF header starts after the "Exif\0\0" identifier
                if (contentEnd - contentStart >= 14 &&
                    String(bytes, contentStart, 6, Charsets.ISO_8859_1) == "Exif\u0000\u0000"
                ) {
                    // 14 bytes is the 6-byte identifier plus the 8-byte TIFF header.
                    val tiff = contentStart + 6
                    val le = when {
                        bytes[tiff].unsignedByte() == 0x49 &&
                            bytes[tiff + 1].unsignedByte() == 0x49 -> true
                        bytes[tiff].unsignedByte() == 0x4D &&
                            bytes[tiff + 1].unsignedByte() == 0x4D -> false
                        else -> return 1 // unknown byte order: header isn't EXIF
                    }
                    val ifd0Offset = readUnsigned32(bytes, tiff + 4, contentEnd, le)
                    // The IFD offset counts from the TIFF header start, and below 8 would point
                    // into the header. An unreadable offset (-1) fails this check.
                    if (ifd0Offset >= 8 && tiff + ifd0Offset + 2 <= contentEnd) {
                        // bounded scan of one IFD for tag 274, not a full EXIF parser
                        val dir = tiff + ifd0Offset.toInt()
                        // An unreadable entry count (-1) becomes 0 entries.
                        val entries = readUnsigned16(bytes, dir, contentEnd, le).coerceAtLeast(0)
                        for (i in 0 until entries) {
                            // Each IFD entry is 12 bytes: tag, type, count, value. The orientation
                            // value sits at offset 8.
                            val entry = dir + 2 + i * 12
                            if (entry + 12 > contentEnd) break
                            if (readUnsigned16(bytes, entry, contentEnd, le) == 274) {
                                val value = readUnsigned16(bytes, entry + 8, contentEnd, le)
                                // EXIF orientation is only 1..8; other values must not rotate
                                return value.takeIf { it in 1..8 } ?: 1
                            }
                        }
                        return 1
                    }
                    return 1
                }
                // non-Exif APP1: keep scanning
            }
            // Skips the 2 marker bytes plus the segment length.
            pos += 2 + length
        }
        return 1
    }

    /**
     * Bytes are signed, so 0xFF would read as -1 without the mask.
     */
    private fun Byte.unsignedByte(): Int = toInt() and 0xFF

    // Reads a 16-bit value, or -1 when it would run past limit.
    private fun readUnsigned16(bytes: ByteArray, pos: Int, limit: Int, le: Boolean): Int =
        if (pos + 2 > limit) -1 else if (le) bytes[pos].unsignedByte() or (bytes[pos + 1].unsignedByte() shl 8) else (bytes[pos].unsignedByte() shl 8) or bytes[pos + 1].unsignedByte()

    // Reads a 32-bit unsigned value, or -1 when it would run past limit.
    private fun readUnsigned32(bytes: ByteArray, pos: Int, limit: Int, le: Boolean): Long =
        if (pos + 4 > limit) -1L else if (le) {
            (bytes[pos].unsignedByte().toLong()) or
                (bytes[pos + 1].unsignedByte().toLong() shl 8) or
                (bytes[pos + 2].unsignedByte().toLong() shl 16) or
                (bytes[pos + 3].unsignedByte().toLong() shl 24)
        } else {
            (bytes[pos].unsignedByte().toLong() shl 24) or
                (bytes[pos + 1].unsignedByte().toLong() shl 16) or
                (bytes[pos + 2].unsignedByte().toLong() shl 8) or
                bytes[pos + 3].unsignedByte().toLong()
        }

    /**
     * Scaled size for [scaleMax]: sides <= 0 are rejected (0,0);
     * a longest side <= the cap keeps the size; longer is scaled by cap/longest, each
     * side at least 1.
     */
    fun scaledSize(iw: Int, ih: Int, scaleMax: Int = 2400): Pair<Int, Int> {
        // Returning (0, 0) lets callers detect invalid input.
        if (iw <= 0 || ih <= 0) return 0 to 0
        val longest = max(iw, ih)
        if (longest <= scaleMax) return iw to ih
        // 4800x3000 with cap 2400 gives scale 0.5 and 2400x1500. 10000x1 rounds its short side to
        // 0, which is raised to 1.
        val scale = scaleMax.toDouble() / longest
        return (iw * scale).roundToInt().coerceAtLeast(1) to (ih * scale).roundToInt().coerceAtLeast(1)
    }

    /**
     * Power-of-two subsampling loop: double while longest / 2 >= scaleMax.
     * Both sides <= 0 gives 1.
     */
    fun sampleSize(iw: Int, ih: Int, scaleMax: Int = 2400): Int {
        var size = 1
        val longest = max(iw, ih)
        // For longest side 10000: 5000 >= 2400 gives 2, 2500 >= 2400 gives 4, and 1250 stops, so
        // the result is 4.
        while (longest / (size * 2) >= scaleMax) size *= 2
        return size
    }
}
