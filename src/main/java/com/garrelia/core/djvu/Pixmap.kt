/*
 * Holds a decoded image's size and its raw pixel bytes.
 */
package com.garrelia.core.djvu

class Pixmap(val width: Int, val height: Int, val pixels: ByteArray)
