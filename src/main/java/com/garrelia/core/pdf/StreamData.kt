package com.garrelia.core.pdf

/** Binary contents of a PDF stream together with its image filter. */
class StreamData(
    val data: ByteArray,
    val filter: ImageFilter,
) {
    /**
     * Only raw contents are read byte by byte as samples.
     */
    enum class ImageFilter { raw, jpeg, jpeg2000 }
}
