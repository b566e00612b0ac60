/*
 * Exposes screenSizedJPEG as a function value over byte arrays.
 */
package com.garrelia.desktop

object ScreenSizedJpegFunctionB : (ByteArray) -> ByteArray {

    override fun invoke(bytes: ByteArray): ByteArray = screenSizedJPEG(bytes)

}
