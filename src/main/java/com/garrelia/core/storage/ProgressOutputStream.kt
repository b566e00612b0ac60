package com.garrelia.core.storage

import java.io.FileOutputStream
import java.io.OutputStream

/**
 * An [OutputStream] that reports what fraction of [total] has been written
 * through [onProgress] as it goes.
 */
internal class ProgressOutputStream(
    private val stream: FileOutputStream,
    private val total: Long?,
    private val onProgress: ((Double) -> Unit)?,
) : OutputStream() {
    private var written = 0L

    override fun write(b: Int) {
        stream.write(b)
        report(1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        stream.write(b, off, len)
        report(len)
    }

    private fun report(count: Int) {
        written += count.toLong()
        // Without a known positive total no fraction is reported and no division by zero occurs;
        // 512 of 2048 bytes reports 0.25.
        if (total != null && total > 0) {
            onProgress?.invoke(written.toDouble() / total)
        }
    }
}
