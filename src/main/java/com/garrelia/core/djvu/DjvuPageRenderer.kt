/*
 * Renders one page of a DjVu document into an RGB image by layering its decoded chunks.
 * renderSubsampled takes page geometry from the INFO chunk and paints a background from a wavelet
 * or JPEG layer. It then stamps the Sjbz mask's blits into a per-pixel component map, shades each
 * output block toward palette or foreground colours by its share of mask pixels, and rotates the
 * result. Shared mask dictionaries are decoded once per named component and kept in maskCache,
 * which is reached only through the synchronized decodeMask. Output rows are counted up from the
 * bottom of the page but stored top-down.
 */
package com.garrelia.core.djvu

import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * If jpegDecoder is null, or returns null, a layer that exists only as a JPEG chunk is left out of
 * the render.
 */
class DjvuPageRenderer(file: File, private val jpegDecoder: ((ByteArray) -> Pixmap?)?) {

    private val document = DjvuDocument(file)
    /**
     * Keyed by component name; the page's own Djbz part has no name and is decoded again on every
     * call.
     */
    private val maskCache = HashMap<String, List<Bitmap>>()

    class PageInfo(val width: Int, val height: Int, val dpi: Int = 300, val turns: Int = 0)

    val pageCount: Int get() = document.pageCount

    /**
     * Returns null when there is no INFO chunk or it is shorter than 4 bytes; the dpi and rotation
     * fields are read only when the chunk is long enough, otherwise they keep 300 and 0.
     */
    fun readPageInfo(page: DjvuDocument.Page): PageInfo? {
        val info = page.chunk.findChild("INFO") ?: return null
        if (info.length < 4) return null
        val data = page.bytes
        val base = info.offset
        fun u(o: Int) = data[o].toInt() and 0xFF
        var dpi = 300
        if (info.length >= 8) {
            // Dpi is little-endian, unlike width and height; bytes 0x2C then 0x01 give (1 shl 8)
            // or 44 = 300, and a stored 0 keeps the 300 default.
            val raw = (u(base + 7) shl 8) or u(base + 6)
            if (raw > 0) dpi = raw
        }
        var turns = 0
        if (info.length >= 10) {
            // Only the low three bits matter: 6 gives one quarter turn, 2 gives two, 5 gives
            // three, and every other value gives none.
            turns = when (u(base + 9) and 7) {
                2 -> 2
                5 -> 3
                6 -> 1
                else -> 0
            }
        }
        // Width and height are big-endian 16-bit values from bytes 0 to 3.
        return PageInfo((u(base) shl 8) or u(base + 1), (u(base + 2) shl 8) or u(base + 3), dpi, turns)
    }

    /**
     * Synchronized because this is the only route into readSharedDictionaries, which reads and
     * writes the unsynchronized maskCache.
     */
    @Synchronized
    fun decodeMask(pageIndex: Int): Jbig2Decoder.Page? {
        val page = document.pages.getOrNull(pageIndex) ?: return null
        val sjbz = page.chunk.findChild("Sjbz") ?: return null
        val globalsData = readSharedDictionaries(page)
        return Jbig2Decoder.decodePage(page.bytes, sjbz.offset, sjbz.end, globalsData)
    }

    /**
     * Collects the page's own Djbz part first, then one per component that has one, and decodes
     * them into a single symbol list for the mask decoder; returns null when no part exists.
     */
    private fun readSharedDictionaries(page: DjvuDocument.Page): List<Bitmap>? {
        val parts = ArrayList<ChunkEntry>()
        page.chunk.findChild("Djbz")?.let { parts.add(ChunkEntry(null, page.bytes, it)) }
        for (shared in page.components) {
            shared.chunk.findChild("Djbz")?.let { parts.add(ChunkEntry(shared.name, shared.bytes, it)) }
        }

        var dictionary: List<Bitmap>? = null
        // Walks from the last part to the first, and each dictionary is decoded on top of the one
        // before it, so the first part's result, built on all later ones, is returned.
        for (i in parts.indices.reversed()) {
            val part = parts[i]
            // A cache hit replaces the running dictionary with the stored one instead of decoding
            // this part again.
            val cached = part.name?.let { maskCache[it] }
            if (cached != null) {
                dictionary = cached
                continue
            }
            dictionary = Jbig2Decoder.decodeDictionary(part.data, part.chunk.offset, part.chunk.end, dictionary)
            part.name?.let { maskCache[it] = dictionary }
        }
        return dictionary
    }

    /**
     * Reads a colour count as a big-endian 16-bit value after one version byte, then that many
     * 3-byte colours; the high bit of the version byte says whether blit colour indices follow.
     */
    private fun readPalette(page: DjvuDocument.Page): Palette? {
        val chunk = page.chunk.findChild("FGbz") ?: return null
        if (chunk.length < 3) return null
        val data = page.bytes
        fun u(o: Int) = data[o].toInt() and 0xFF
        val version = u(chunk.offset)
        val hasIndices = version and 0x80 != 0
        val colorCount = (u(chunk.offset + 1) shl 8) or u(chunk.offset + 2)
        var offset = chunk.offset + 3
        // A zero count, or colours running past the chunk end, means the page has no usable
        // palette and is rendered as mono.
        if (colorCount <= 0 || offset + colorCount * 3 > chunk.end) return null

        // Palette file stores BGR triples; flip to RGB for rendering.
        val colours = ByteArray(colorCount * 3)
        for (i in 0 until colorCount) {
            colours[i * 3] = data[offset + 2]
            colours[i * 3 + 1] = data[offset + 1]
            colours[i * 3 + 2] = data[offset]
            offset += 3
        }

        var indices = intArrayOf()
        // The indices follow as a 3-byte big-endian count and a Bzz-compressed stream of 16-bit
        // big-endian values, one per blit.
        if (hasIndices && offset + 3 <= chunk.end) {
            val compressedSize = (u(offset) shl 16) or (u(offset + 1) shl 8) or u(offset + 2)
            offset += 3
            val decoded = BzzDecoder.decode(data, offset, chunk.end)
            // Takes no more entries than the stored count or than the decoded bytes can fill, so a
            // short stream cannot cause a read past its end.
            val n = minOf(compressedSize, decoded.size / 2)
            // toShort makes each value signed, so 0xFFFF becomes -1; renderSubsampled treats such
            // a negative entry as colour 0.
            indices = IntArray(n) { (((decoded[it * 2].toInt() and 0xFF) shl 8) or (decoded[it * 2 + 1].toInt() and 0xFF)).toShort().toInt() }
        }
        return Palette(colours, indices)
    }

    /**
     * Uses the first (bytes, chunk) pair that has any child with this id and feeds every matching
     * child, in order, to one decoder; later pairs are not checked once a match is found.
     */
    internal fun loadWavelet(pageIndex: Int, name: String): PictureDecoder? {
        val page = document.pages.getOrNull(pageIndex) ?: return null
        for (p in page.toPairs()) {
            val chunks = p.second.children.filter { it.id == name }
            if (chunks.isEmpty()) continue
            val wavelet = PictureDecoder()
            for (c in chunks) wavelet.decodeChunk(p.first, c.offset, c.end)
            return wavelet
        }
        return null
    }

    /**
     * Returns the layer together with how much smaller it is than the page; the JPEG fallback
     * ignores subsample and always returns the layer at its decoded size.
     */
    private fun decodeBackground(page: DjvuDocument.Page, pageIndex: Int, waveletName: String, jpegName: String, subsample: Int): ReducedPixmap? {
        val info = readPageInfo(page)
        val wavelet = loadWavelet(pageIndex, waveletName)
        if (wavelet == null || wavelet.isEmpty()) {
            val chunk = page.chunk.findChild(jpegName) ?: return null
            // The JPEG bytes are copied out of the page buffer because the decoder takes a whole
            // array.
            val pixmap = jpegDecoder?.invoke(page.bytes.copyOfRange(chunk.offset, chunk.end)) ?: return null
            return ReducedPixmap(pixmap.width, pixmap.height, pixmap.pixels, ImageOps.subsampleFactor(info, pixmap.width, pixmap.height))
        }
        val reduction = ImageOps.subsampleFactor(info, wavelet.getWidth(), wavelet.getHeight())
        // Largest power-of-two extra reduction (below 16) that stays within the requested subsampling.
        var shrink = 1
        // With reduction 1 and subsample 5, shrink goes 1, 2, 4 and stops because 8 > 5, so the
        // wavelet renders at 1/4 size and reports a reduction of 4.
        while (shrink < 16 && reduction * shrink * 2 <= subsample) shrink *= 2
        val layer = wavelet.render(shrink) ?: return null
        return ReducedPixmap(layer.width, layer.height, layer.pixels, reduction * shrink)
    }

    /**
     * Falls back to 300 both for an unknown page index and for a page without readable INFO.
     */
    fun getDpi(pageIndex: Int): Int = document.pages.getOrNull(pageIndex)?.let { readPageInfo(it)?.dpi } ?: 300

    fun getPageSize(pageIndex: Int): Pair<Int, Int>? {
        val page = document.pages.getOrNull(pageIndex) ?: return null
        val info = readPageInfo(page) ?: return null
        // Odd turn counts swap width and height, so the size matches the rotated output.
        return if (info.turns % 2 == 0) Pair(info.width, info.height) else Pair(info.height, info.width)
    }

    /**
     * The argument is divided into the larger page side to get the subsampling factor; a
     * 3000-pixel side with 500 gives factor 6, and any result below 1 is raised to 1.
     */
    fun renderScaled(pageIndex: Int, subsample: Int): RgbImage? {
        val size = getPageSize(pageIndex) ?: return null
        return renderSubsampled(pageIndex, max(1, max(size.first, size.second) / max(1, subsample)))
    }

    fun renderSubsampled(pageIndex: Int, subsample: Int): RgbImage? {
        val page = document.pages.getOrNull(pageIndex) ?: return null
        val mask = decodeMask(pageIndex)
        val background = decodeBackground(page, pageIndex, "BG44", "BGjp", subsample)
        // Without INFO, the size comes from the mask or else from the background scaled back up by
        // its reduction; those fallbacks have no rotation and use 300 dpi.
        val info = readPageInfo(page) ?: mask?.let { PageInfo(it.width, it.height) }
            ?: background?.let { PageInfo(it.width * it.reduction, it.height * it.reduction) } ?: return null
        if (info.width <= 0 || info.height <= 0) return null

        val sub = max(1, subsample)
        // Ceiling division keeps the partial block at the right and top edges; 1001 wide at
        // subsample 4 gives 251 columns.
        val outWidth = (info.width + sub - 1) / sub
        val outHeight = (info.height + sub - 1) / sub
        // Checked in Long so that a page too large for one ByteArray returns null before the
        // multiplication can overflow.
        if (outWidth.toLong() * outHeight * 3 > Int.MAX_VALUE) return null
        val out = ByteArray(outWidth * outHeight * 3)
        // Every byte starts at 0xFF, so a page without a background has a white base.
        java.util.Arrays.fill(out, (-1).toByte())

        val rgb = IntArray(3)

        // Base layer: background photo or flat white.
        if (background != null) {
            for (y in 0 until outHeight) {
                for (x in 0 until outWidth) {
                    // Samples at the centre of each output block, in full-page pixels measured up
                    // from the bottom.
                    background.sampleBilinear((x + 0.5) * sub, (y + 0.5) * sub, rgb)
                    val dst = pixelIndex(outHeight, outWidth, x, y)
                    out[dst] = clampToByte(rgb[0])
                    out[dst + 1] = clampToByte(rgb[1])
                    out[dst + 2] = clampToByte(rgb[2])
                }
            }
        }

        if (mask != null && mask.width > 0 && mask.height > 0) {
            if (mask.width.toLong() * mask.height > Int.MAX_VALUE) return null
            val palette = readPalette(page)
            val mono = palette == null
            // Mono pages use a smooth foreground layer; palette pages use indexed colours.
            val foreground = if (mono) decodeBackground(page, pageIndex, "FG44", "FGjp", 1) else null

            // Stamp connected-component indices at mask resolution (0 = no component).
            val index = CharArray(mask.width * mask.height)
            // The blit index b also selects the blit's colour from the palette indices.
            for (b in mask.blits.indices) {
                val blit = mask.blits[b]
                val bitmap = blit.bitmap
                for (y in 0 until bitmap.height) {
                    val maskY = blit.y + y
                    if (maskY < 0 || maskY >= mask.height) continue
                    // Mask coordinates run up from the bottom, so row maskY is stored at
                    // mask.height - 1 - maskY in the top-down index map.
                    val srcRow = (mask.height - 1 - maskY) * mask.width
                    val bitmapRow = y * bitmap.width
                    val from = max(0, -blit.x)
                    // Clips each row to the mask width so that blits placed partly off the page
                    // write no cells outside their row.
                    val to = min(bitmap.width, mask.width - blit.x)
                    for (x in from until to) {
                        if (bitmap.data[bitmapRow + x].toInt() == 0) continue
                        val dstIdx = srcRow + blit.x + x
                        if (palette != null) {
                            // Blits without an index entry and out-of-range or negative indices
                            // fall back to colour 0.
                            val color = if (b < palette.indices.size) palette.indices[b] else 0
                            val safe = if (color < 0 || color >= palette.colours.size / 3) 0 else color
                            // Stored as colour index plus one so that 0 can mean no ink; mono
                            // pages store 1 for every inked pixel.
                            index[dstIdx] = minOf(0xFFFF, safe + 1).toChar()
                        } else {
                            index[dstIdx] = 1.toChar()
                        }
                    }
                }
            }

            // Blend each sub x sub block by the fraction of foreground pixels inside it.
            for (oy in 0 until outHeight) {
                // Output row oy covers mask rows maskBottom until maskTop, counted from the
                // bottom; rows beyond the mask are skipped.
                val maskTop = mask.height - oy * sub
                val maskBottom = max(0, maskTop - sub)
                if (maskBottom >= maskTop) continue
                for (ox in 0 until outWidth) {
                    val maskLeft = ox * sub
                    val maskRight = min(mask.width, maskLeft + sub)
                    if (maskLeft >= maskRight) continue
                    var fgCount = 0
                    var r = 0
                    var g = 0
                    var b = 0
                    for (y in maskBottom until maskTop) {
                        for (x in maskLeft until maskRight) {
                            val component = index[y * mask.width + x]
                            if (component.code == 0) continue
                            fgCount++
                            if (palette != null) {
                                val ci = (component.code - 1) * 3
                                r += palette.colours[ci].toInt() and 0xFF
                                g += palette.colours[ci + 1].toInt() and 0xFF
                                b += palette.colours[ci + 2].toInt() and 0xFF
                            }
                        }
                    }
                    if (fgCount == 0) continue
                    if (palette == null) {
                        // With no foreground layer, mono ink is black.
                        if (foreground != null) foreground.sampleBilinear((ox + 0.5) * sub, (oy + 0.5) * sub, rgb)
                        else java.util.Arrays.fill(rgb, 0)
                        r = rgb[0] * fgCount
                        g = rgb[1] * fgCount
                        b = rgb[2] * fgCount
                    }
                    // Uses the real, possibly clipped block area, so edge blocks are averaged over
                    // only the pixels they contain.
                    val total = (maskTop - maskBottom) * (maskRight - maskLeft)
                    val left = total - fgCount
                    val dst = pixelIndex(outHeight, outWidth, ox, oy)
                    // Mixes the base and ink by pixel count, rounding to nearest: a 2x2 block with
                    // one black pixel over white gives (255*3 + 0 + 2) / 4 = 191.
                    out[dst] = clampToByte(((out[dst].toInt() and 0xFF) * left + r + total / 2) / total)
                    out[dst + 1] = clampToByte(((out[dst + 1].toInt() and 0xFF) * left + g + total / 2) / total)
                    out[dst + 2] = clampToByte(((out[dst + 2].toInt() and 0xFF) * left + b + total / 2) / total)
                }
            }
        }

        return ImageOps.rotate(RgbImage(outWidth, outHeight, out), info.turns)
    }

    /**
     * Flips y so that output row 0, the bottom of the page, lands at the end of the top-down
     * buffer.
     */
    private fun pixelIndex(outHeight: Int, outWidth: Int, x: Int, y: Int): Int = ((outHeight - 1 - y) * outWidth + x) * 3

    private fun clampToByte(value: Int): Byte = min(255, max(0, value)).toByte()

    /**
     * colours holds RGB triples and indices holds one palette entry per blit, possibly negative.
     */
    private class Palette(val colours: ByteArray, val indices: IntArray)

    companion object ImageOps {
        fun rotate(image: RgbImage, turns: Int): RgbImage {
            // Turns are taken modulo 4 and made non-negative, so -1 becomes 3 and 4 becomes 0.
            val quarterTurns = ((turns % 4) + 4) % 4
            if (quarterTurns == 0) return image
            val w = image.width
            val h = image.height
            val out = ByteArray(image.rgb.size)
            val newW = if (quarterTurns == 2) w else h
            val newH = if (quarterTurns == 2) h else w
            for (y in 0 until h) {
                for (x in 0 until w) {
                    // With one quarter turn, source (x, y) moves to (y, w - 1 - x), so the
                    // top-left pixel ends at the bottom-left of an image h wide and w high.
                    val dx = if (quarterTurns == 1) y else if (quarterTurns == 2) w - 1 - x else h - 1 - y
                    val dy = if (quarterTurns == 1) w - 1 - x else if (quarterTurns == 2) h - 1 - y else x
                    val src = (y * w + x) * 3
                    val dst = (dy * newW + dx) * 3
                    out[dst] = image.rgb[src]
                    out[dst + 1] = image.rgb[src + 1]
                    out[dst + 2] = image.rgb[src + 2]
                }
            }
            return RgbImage(newW, newH, out)
        }

        // Finds the integer factor by which a decoded layer is smaller than the page; a 2550x3300
        // page with an 850x1100 layer matches at factor 3. Returns 1 without page info or with a
        // non-positive target.
        fun subsampleFactor(info: DjvuPageRenderer.PageInfo?, targetWidth: Int, targetHeight: Int): Int {
            if (info == null || targetWidth <= 0 || targetHeight <= 0) return 1
            for (factor in 1..12) {
                val width = (info.width + factor - 1) / factor
                val height = (info.height + factor - 1) / factor
                if (width == targetWidth && height == targetHeight) return factor
            }
            // With no exact ceiling-division match up to 12, the width ratio is rounded instead:
            // 1000 over 330 gives 3.
            return maxOf(1, Math.round(info.width.toDouble() / targetWidth).toInt())
        }
    }
}
