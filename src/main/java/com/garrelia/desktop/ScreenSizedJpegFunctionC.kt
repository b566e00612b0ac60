/*
 * Lets screenSizedJPEG be passed anywhere a byte-array function is expected.
 */
package com.garrelia.desktop

object ScreenSizedJpegFunctionC : (ByteArray) -> ByteArray {

    override fun invoke(bytes: ByteArray): ByteArray = screenSizedJPEG(bytes)

}
