package com.garrelia.core.pdf

/**
 * Finds large images placed on PDF pages, decodes them, and judges whether they
 * look like a recurring cover image (mostly neutral tone with a small share of
 * colour concentrated in a stable set of grid cells).
 */
internal object CoverDetector {

    /** Every image `Do` placed on the page whose area is at least 300,000 pixels. */
    fun findLargeImages(page: PdfDictionary): List<PdfStream> {
        val resources = PdfObjectUtils.getDictEntry(page, "Resources") ?: return emptyList()
        val xobjects = PdfObjectUtils.getDictEntry(resources, "XObject") ?: return emptyList()
        val tokens = ContentTokenizer(PdfCleaner.readContents(page, rawOnly = false)).tokenize()
        val result = mutableListOf<PdfStream>()
        // Starts at 1 because the name operand precedes its Do operator.
        for (i in 1 until tokens.size) {
            val op = tokens[i]
            if (op.operator != "Do") continue
            val name = tokens[i - 1].name ?: continue
            val xobj = PdfObjectUtils.getStreamEntry(xobjects, name) ?: continue
            val dict = xobj.dict
            if (PdfObjectUtils.getNameEntry(dict, "Subtype") != "Image") continue
            val w = PdfObjectUtils.getLongEntry(dict, "Width") ?: continue
            val h = PdfObjectUtils.getLongEntry(dict, "Height") ?: continue
            // Width and height are Longs, so the product cannot overflow for sane sizes.
            if (w * h >= 300_000) result.add(xobj)
        }
        return result
    }

    /**
     * Decode a stream to a bitmap: encoded streams go through the decoder
     * (optionally scaled to [targetMax]); raw 8-bit DeviceRGB data is unpacked
     * directly. Pixels come out as ARGB ints.
     */
    fun decodeRawImage(
        stream: PdfStream,
        decoder: ImageDecoder,
        targetMax: Int? = null,
    ): ImageDecoder.RasterImage? {
        val data = stream.data ?: return null
        if (data.filter != StreamData.ImageFilter.raw) {
            return decoder.decodeWithCodec(data.data, data.filter, targetMax)
        }
        val dict = stream.dict
        val w = PdfObjectUtils.getLongEntry(dict, "Width")?.toInt() ?: return null
        val h = PdfObjectUtils.getLongEntry(dict, "Height")?.toInt() ?: return null
        // Only 8-bit DeviceRGB raw bitmaps are handled: bytes arrive as r,g,b triples.
        val bpc = PdfObjectUtils.getLongEntry(dict, "BitsPerComponent")
        if (bpc != 8L || PdfObjectUtils.getNameEntry(dict, "ColorSpace") != "DeviceRGB") return null
        val src = data.data
        // Long arithmetic keeps the size check from overflowing. Raw data needs 3 bytes per pixel.
        if (w <= 0 || h <= 0 || src.size.toLong() < w.toLong() * h * 3) return null
        val argb = IntArray(w * h)
        for (i in argb.indices) {
            val j = i * 3
            argb[i] = (0xFF shl 24) or ((src[j].toInt() and 0xFF) shl 16) or
                ((src[j + 1].toInt() and 0xFF) shl 8) or (src[j + 2].toInt() and 0xFF)
        }
        return ImageDecoder.RasterImage(w, h, argb)
    }

    // Cover-like: mostly neutral pixels, a small share of colour, and at least
    // one grid cell holding colour.
    data class Look(val grey: Double, val colour: Double, val cells: Set<Int>) {
        fun isCoverLike() = grey >= 0.80 && colour in 0.003..0.30 && cells.isNotEmpty()
    }

    /** Box-average resize — plenty for a content-presence histogram. */
    fun resize(src: ImageDecoder.RasterImage, w: Int, h: Int): ImageDecoder.RasterImage {
        if (w == src.width && h == src.height) return src
        val out = IntArray(w * h)
        for (y in 0 until h) {
            val sy0 = y * src.height / h
            // Each output pixel covers at least one source row, so n is never zero.
            val sy1 = maxOf(sy0 + 1, (y + 1) * src.height / h)
            for (x in 0 until w) {
                val sx0 = x * src.width / w
                val sx1 = maxOf(sx0 + 1, (x + 1) * src.width / w)
                var sr = 0L; var sg = 0L; var sb = 0L; var n = 0
                for (sy in sy0 until sy1) {
                    for (sx in sx0 until sx1) {
                        val p = src.argb[sy * src.width + sx]
                        sr += (p shr 16) and 0xFF; sg += (p shr 8) and 0xFF; sb += p and 0xFF; n++
                    }
                }
                out[y * w + x] = (0xFF shl 24) or ((sr / n).toInt() shl 16) or
                    ((sg / n).toInt() shl 8) or (sb / n).toInt()
            }
        }
        return ImageDecoder.RasterImage(w, h, out)
    }

    fun analyzeLook(img: ImageDecoder.RasterImage): Look {
        // Shrinks so the longer side is at most 256, and never enlarges.
        val scale = minOf(1.0, 256.0 / maxOf(img.width, img.height))
        val w = maxOf(1, (img.width * scale).toInt())
        val h = maxOf(1, (img.height * scale).toInt())
        val small = resize(img, w, h)
        var grey = 0; var colour = 0
        val mask = IntArray(16 * 24); val total = IntArray(16 * 24)
        for (y in 0 until h) for (x in 0 until w) {
            val p = small.argb[y * w + x]
            val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
            val spread = maxOf(r, g, b) - minOf(r, g, b)
            // Cell index in a 16-column by 24-row grid, from 0 to 383. y < h keeps the row below
            // 24.
            val cell = (y * 24 / h) * 16 + (x * 16 / w)
            total[cell]++
            if (spread <= 8) grey++
            if (spread >= 16) { colour++; mask[cell]++ }
        }
        val n = (w * h).toDouble()
        // A cell counts when at least 8% of its pixels are coloured. A spread of 9 to 15 counts as
        // neither grey nor colour.
        val cells = (mask.indices).filter { total[it] > 0 && mask[it].toDouble() / total[it] >= 0.08 }.toSet()
        return Look(grey / n, colour / n, cells)
    }

    private fun jaccard(a: Set<Int>, b: Set<Int>): Double {
        val union = (a + b).size
        // Two empty sets score 0, not 1.
        return if (union == 0) 0.0 else a.intersect(b).size.toDouble() / union
    }

    /**
     * Find the colour-cell set shared by the first large image of up to 16
     * evenly sampled pages. Returns null when too few sampled images look like
     * covers, or when their cells do not agree with the common set.
     */
    fun findCommonCells(doc: PdfDocument, decoder: ImageDecoder): Set<Int>? {
        val pages = doc.pageCount
        if (pages < 2) return null
        val sample = (if (pages <= 16) (1..pages).toList()
        else (0 until 16).map { 1 + it * (pages - 1) / 15 }).toSortedSet()
        val looks = mutableListOf<Look>()
        var tried = 0
        for (pn in sample) {
            val page = doc.getPage(pn - 1) ?: continue
            val image = findLargeImages(page).firstOrNull() ?: continue
            tried++
            val raster = runCatching { decodeRawImage(image, decoder, targetMax = 256) }.getOrNull() ?: continue
            val look = analyzeLook(raster)
            if (look.isCoverLike()) looks.add(look)
        }
        // At least half the tried images, rounded up, must look like covers. Example: 5 tried
        // needs 3.
        if (tried < 2 || looks.size < maxOf(2, (tried + 1) / 2)) return null
        val counts = HashMap<Int, Int>()
        for (l in looks) for (c in l.cells) counts[c] = (counts[c] ?: 0) + 1
        // The seed keeps cells that are coloured in at least half of the cover-like images.
        val seed = counts.filterValues { it * 2 >= looks.size }.keys.toSet()
        if (seed.isEmpty()) return null
        val consistent = looks.count { jaccard(it.cells, seed) >= 0.4 }
        // At least half the images must overlap the seed with Jaccard 0.4 or more.
        return if (consistent * 2 >= looks.size) seed else null
    }

    /**
     * Decode a cover image whose colour cells match [cells], convert it to a
     * brightened grey plane and hand that to the decoder for encoding.
     */
    fun renderMatchedCover(
        stream: PdfStream, cells: Set<Int>, decoder: ImageDecoder,
    ): ImageDecoder.EncodedImage? {
        val raster = runCatching { decodeRawImage(stream, decoder) }.getOrNull() ?: return null
        val gray = toGrayMask(raster, cells) ?: return null
        return decoder.decodeRaw(gray, raster.width, raster.height, 0.6f)
    }

    fun toGrayMask(raster: ImageDecoder.RasterImage, cells: Set<Int>): ByteArray? {
        // Re-check the look and require at least a third of its colour cells
        // to overlap the common cells.
        val look = analyzeLook(raster)
        // Example: 9 colour cells need at least 3 in common with the given cells.
        if (!look.isCoverLike() || look.cells.intersect(cells).size * 3 < look.cells.size) return null
        val n = raster.width * raster.height
        val grey = ByteArray(n); val hist = IntArray(256)
        for (i in 0 until n) {
            val p = raster.argb[i]
            // Grey is the brightest channel, so coloured pixels become light rather than mid-grey.
            val g = maxOf((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)
            grey[i] = g.toByte(); hist[g]++
        }
        var maxv = 255
        var acc = 0
        // Walk levels from white downward until half the pixels are counted, so maxv is the median
        // level. Example: 60 of 100 pixels at 200 and 40 at 50 gives maxv = 200.
        for (v in 255 downTo 0) { acc += hist[v]; if (acc.toLong() * 2 >= n) { maxv = v; break } }
        // Brighten so the median level (less a small margin) becomes white;
        // dark (<128) or already-white images stay as they are.
        if (maxv in 128 until 255) {
            val scale = maxOf(maxv - 6, 1).toDouble()
            val lut = ByteArray(256)
            // Scale is a Double, so this divides in floating point. With maxv = 200, scale is 194:
            // level 97 maps to 128, and 194 or above clamps to 255 before the byte conversion.
            for (v in 0 until 256) lut[v] = minOf(255L, Math.round(v * 255 / scale)).toByte()
            for (i in 0 until n) grey[i] = lut[grey[i].toInt() and 0xFF]
        }
        return grey
    }
}
