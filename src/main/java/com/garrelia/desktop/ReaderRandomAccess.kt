/*
 * Adapts a chunked source cursor to PDFBox's RandomAccessRead, passing reads, position, length and
 * end checks straight to the cursor. close only sets the flag that isClosed reports and does
 * nothing to the cursor.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.ChunkedSource.ChunkedSourceCursor
import java.io.IOException
import org.apache.pdfbox.io.RandomAccessRead
import org.apache.pdfbox.io.RandomAccessReadView

class ReaderRandomAccess(private val source: ChunkedSourceCursor) : RandomAccessRead {
    private var closed = false

    override fun read(): Int = source.readByte()

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int =
        source.readInto(bytes, offset, length)

    override fun getPosition(): Long = source.offset

    override fun seek(position: Long) {
        // Negative positions fail here before they reach the cursor.
        if (position < 0) throw IOException("Invalid position $position")
        source.seek(position)
    }

    override fun length(): Long = source.size

    override fun isClosed(): Boolean = closed

    override fun isEOF(): Boolean = source.isAtEnd

    override fun createView(startPosition: Long, streamLength: Long): RandomAccessReadView =
        RandomAccessReadView(ReaderRandomAccess(source.owner.openCursor()), startPosition, streamLength, true)

    override fun close() {
        closed = true
    }
}
