/*
 * Holds one chunk together with the byte array it indexes into and an optional component name.
 */
package com.garrelia.core.djvu

class ChunkEntry(val name: String?, val data: ByteArray, val chunk: Chunk)
