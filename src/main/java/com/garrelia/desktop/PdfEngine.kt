package com.garrelia.desktop

import com.garrelia.core.pdf.CleanPlan
import com.garrelia.core.pdf.DocumentOpener
import com.garrelia.core.pdf.ImageDecoder
import com.garrelia.core.pdf.PdfArray
import com.garrelia.core.pdf.PdfBoolean
import com.garrelia.core.pdf.PdfDictionary
import com.garrelia.core.pdf.PdfDocument
import com.garrelia.core.pdf.PdfName
import com.garrelia.core.pdf.PdfNull
import com.garrelia.core.pdf.PdfNumber
import com.garrelia.core.pdf.PdfObject
import com.garrelia.core.pdf.PdfStream
import com.garrelia.core.pdf.PdfString
import com.garrelia.core.pdf.StreamData
import com.garrelia.core.pdf.PdfCleaner.CleanException
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriter
import kotlin.math.max
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.cos.COSBoolean
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSFloat
import org.apache.pdfbox.cos.COSInteger
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSNull
import org.apache.pdfbox.cos.COSObject
import org.apache.pdfbox.cos.COSStream
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.io.IOUtils
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException

/**
 * The `desktop` implementation of [DocumentOpener], backed by PDFBox.
 *
 * It walks the document through PDFBox's own [org.apache.pdfbox.cos.COSDictionary]
 * containers and translates them into the document model as it goes.
 */
object PdfEngine : DocumentOpener {

    override fun open(file: File): PdfDocument =
        try {
            // Opened with the empty password; the stream cache is kept in a
            // temporary file rather than in memory.
            val document = Loader.loadPDF(file, "", IOUtils.createTempFileOnlyStreamCache())
            CosDocument(document)
        } catch (e: InvalidPasswordException) {
            // This catch must come before the general one, or a locked file would be reported as
            // unreadable.
            throw CleanException(CleanException.Reason.locked)
        } catch (e: Exception) {
            throw CleanException(CleanException.Reason.unreadable)
        }

    /**
     * Decodes an image with ImageIO, subsampled so that its longer side comes
     * near [maxSize] when one is given. `null` if no reader can decode it.
     */
    override fun decodeWithCodec(
        bs: ByteArray,
        filter: StreamData.ImageFilter,
        maxSize: Int?,
    ): ImageDecoder.RasterImage? =
        runCatching {
            // An inline return inside runCatching leaves decodeWithCodec at once with null.
            val stream = ImageIO.createImageInputStream(bs.inputStream()) ?: return null
            stream.use {
                // Only the first reader is tried; a failing reader is not retried with another.
                val reader = ImageIO.getImageReaders(it).asSequence().firstOrNull() ?: return null
                try {
                    reader.setInput(it)
                    val params = reader.defaultReadParam
                    if (maxSize != null) {
                        // Integer division rounds down, so the longer side stays at or above
                        // maxSize. For example, 4500 px with maxSize 1000 gives step 4 and 1125
                        // px. An image smaller than maxSize gives 0, raised to 1. A maxSize of 0
                        // throws, and the call returns null.
                        val subsampling =
                            max(
                                1,
                                max(reader.getWidth(0), reader.getHeight(0)) / maxSize,
                            )
                        if (subsampling > 1) {
                            params.setSourceSubsampling(subsampling, subsampling, 0, 0)
                        }
                    }
                    val image = reader.read(0, params)
                    // Pixels are returned as ARGB ints.
                    val argb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
                    ImageDecoder.RasterImage(image.width, image.height, argb)
                } finally {
                    reader.dispose()
                }
            }
        }.getOrNull()

    /**
     * Encodes 8-bit grey pixels as a JPEG at the given quality with the JVM's own
     * JPEG writer. `null` if encoding fails.
     */
    override fun decodeRaw(
        bs: ByteArray,
        width: Int,
        height: Int,
        quality: Float,
    ): ImageDecoder.EncodedImage? =
        runCatching {
            val image = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
            // The bytes are copied straight into the raster.
            image.raster.setDataElements(0, 0, width, height, bs)
            val writer =
                ImageIO
                    .getImageWritersByFormatName("jpeg")
                    .next() as ImageWriter
            val out = ByteArrayOutputStream()
            try {
                ImageIO.createImageOutputStream(out).use { stream ->
                    writer.setOutput(stream)
                    val params = writer.defaultWriteParam
                    // Explicit mode must be set before the quality, or setting the quality throws.
                    // A quality outside 0–1 also throws and gives null.
                    params.compressionMode = javax.imageio.ImageWriteParam.MODE_EXPLICIT
                    params.compressionQuality = quality
                    // No thumbnails and no metadata.
                    writer.write(null, IIOImage(image, null, null), params)
                }
            } finally {
                writer.dispose()
            }
            // The colour space matches TYPE_BYTE_GRAY and is written into /ColorSpace when saving.
            ImageDecoder.EncodedImage(out.toByteArray(), "DeviceGray")
        }.getOrNull()

    /**
     * Translates a PDFBox object into the document model, resolving an indirect
     * reference first; null if it is missing or of no known type.
     */
    fun toValue(base: COSBase?): PdfObject? {
        // Only one level of indirect reference is resolved.
        val resolved = (if (base is COSObject) base.getObject() else base)
        return when (resolved) {
            null -> null
            is COSNull -> PdfNull
            is COSBoolean -> PdfBoolean(resolved.value)
            is COSInteger -> PdfNumber(resolved.longValue().toDouble())
            is COSFloat -> PdfNumber(resolved.floatValue().toDouble())
            is COSName -> PdfName(resolved.name)
            is COSString -> PdfString(resolved.bytes, resolved.string)
            is COSStream -> CosStream(resolved)
            is COSArray -> PdfArray(CosArrayList(resolved))
            is COSDictionary -> CosDictionary(resolved)
            else -> null
        }
    }

    private class CosDocument(private val document: PDDocument) : PdfDocument {
        override val pageCount: Int get() = document.getNumberOfPages()

        override fun getPage(index: Int): PdfDictionary? {
            // An index out of range or any other failure gives null instead of throwing.
            return runCatching { CosDictionary(document.getPage(index).getCOSObject()) }.getOrNull()
        }

        override val info: PdfDictionary?
            get() =
                document.document.trailer
                    ?.getCOSDictionary(COSName.INFO)
                    ?.let {
                        CosDictionary(
                            it,
                        )
                    }

        override fun save(
            file: File,
            plan: CleanPlan,
        ) {
            // Splice in the rewritten content streams first.
            for ((pageIndex, bytes) in plan.contents) {
                val stream = document.document.createCOSStream()
                // The bytes are Flate-compressed and /Filter is set. Any previous /Contents array
                // is replaced by this one stream.
                stream.createOutputStream(COSName.FLATE_DECODE).use { out -> out.write(bytes) }
                document.getPage(pageIndex).cosObject.setItem(COSName.CONTENTS, stream)
            }

            // Drop the annotations the plan flags from each page's /Annots array.
            for (pageIndex in 0 until pageCount) {
                val page = document.getPage(pageIndex).cosObject
                val annots = page.getDictionaryObject(COSName.ANNOTS) as? org.apache.pdfbox.cos.COSArray ?: continue
                val kept = org.apache.pdfbox.cos.COSArray()
                for (i in 0 until annots.size()) {
                    val entry = annots[i]
                    val dict = (if (entry is COSObject) entry.getObject() else entry) as? COSDictionary
                    // Entries that are not dictionaries are always kept. Kept entries stay as they
                    // were, indirect references included.
                    if (dict == null || !plan.dropsAnnotation(CosDictionary(dict))) kept.add(entry)
                }
                // The page is only rewritten when something was dropped.
                if (kept.size() != annots.size()) page.setItem(COSName.ANNOTS, kept)
            }

            // Re-encode the photographs in place: the stream gets the JPEG bytes,
            // and the entries that described its old encoding are removed.
            for (scan in plan.scans) {
                val encoded = plan.cleaning(scan) ?: continue
                // Each scan must be a CosStream from this engine. Any other type throws, and save
                // does not catch it.
                val cosStream = (scan as CosStream).stream
                // The raw stream stores the JPEG bytes unencoded. The filter is set to DCTDecode
                // below so readers decode them.
                cosStream.createRawOutputStream().use { out -> out.write(encoded.bytes) }
                // The old decode parameters, decoded length, external-file keys and Decode array
                // describe the old encoding and would misread the JPEG.
                for (key in listOf("DecodeParms", "DL", "F", "FFilter", "FDecodeParms", "Decode")) {
                    cosStream.removeItem(COSName.getPDFName(key))
                }
                cosStream.setItem(COSName.FILTER, COSName.DCT_DECODE)
                cosStream.setItem(COSName.COLORSPACE, COSName.getPDFName(encoded.colourSpace))
                cosStream.setInt(COSName.BITS_PER_COMPONENT, 8)
            }

            plan.title?.let { document.documentInformation.title = it }

            // Save without encryption.
            document.setAllSecurityToBeRemoved(true)

            // parentFile is null for a bare file name. The mkdirs result is ignored, so a failure
            // shows up in save.
            file.parentFile?.mkdirs()
            document.save(file)
        }

        /**
         * Closing also releases the temporary-file stream cache.
         */
        override fun close() = document.close()
    }

    class CosDictionary(private val dictionary: COSDictionary) : PdfDictionary {
        override fun get(name: String): PdfObject? = PdfEngine.toValue(dictionary.getDictionaryObject(COSName.getPDFName(name)))
    }

    private class CosArrayList(private val array: COSBase) : AbstractList<PdfObject>() {
        /**
         * Only a COSArray is passed in; any other base would throw on each access.
         */
        override val size get() = (array as org.apache.pdfbox.cos.COSArray).size()

        /**
         * A missing element becomes PdfNull, so the list keeps its size and holds no nulls.
         */
        override fun get(index: Int): PdfObject = PdfEngine.toValue((array as org.apache.pdfbox.cos.COSArray)[index]) ?: PdfNull
    }

    /**
     * A stream's data: a lone JPEG or JPEG 2000 filter as its raw bitstream,
     * anything without such a filter decoded by PDFBox.
     */
    class CosStream(val stream: COSStream) : PdfStream {
        /**
         * The stream itself is the key, so one stream reached from two pages gets the same key.
         */
        override val key: Any get() = stream

        override val dict: PdfDictionary get() = CosDictionary(stream)

        override val data: StreamData?
            get() {
                return runCatching {
                    val filterNames =
                        when (val filter = stream.getDictionaryObject(COSName.FILTER)) {
                            is COSName -> listOf(filter.name)
                            is org.apache.pdfbox.cos.COSArray ->
                                (0 until filter.size()).mapNotNull { (filter.getObject(it) as? COSName)?.name }

                            else -> emptyList()
                        }
                    // Only the last filter is checked. A codec filter earlier in the chain leaves
                    // this null, so PDFBox decodes everything.
                    val ours =
                        when (filterNames.lastOrNull()) {
                            "DCTDecode", "DCT" -> StreamData.ImageFilter.jpeg
                            "JPXDecode" -> StreamData.ImageFilter.jpeg2000
                            else -> null
                        }
                    if (ours == null) {
                        // No codec filter: PDFBox decodes the whole chain.
                        StreamData(stream.createInputStream().use { it.readAllBytes() }, StreamData.ImageFilter.raw)
                    } else if (filterNames.size == 1) {
                        // The codec filter is the only one, so the raw bytes are
                        // its bitstream.
                        StreamData(stream.createRawInputStream().use { it.readAllBytes() }, ours)
                    } else {
                        // The last filter is a codec but others come before it, so the bytes are
                        // neither that codec's bitstream nor decoded here; the caller gets null.
                        null
                    }
                }.getOrNull()
            }
    }
}
