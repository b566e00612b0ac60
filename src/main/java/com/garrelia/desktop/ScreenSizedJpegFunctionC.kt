package com.garrelia.desktop

/**
 * Same resize as ScreenSizedJpegFunctionB, kept as a distinct object.
 */
object ScreenSizedJpegFunctionC : (ByteArray) -> ByteArray {

    override fun invoke(p1: ByteArray): ByteArray = screenSizedJPEG(p1)

}
