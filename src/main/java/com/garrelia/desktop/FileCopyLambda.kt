/*
 * Wraps a copy of one file onto another path, overwriting it, as a suspending callable.
 */
package com.garrelia.desktop

import java.io.File
import kotlinx.coroutines.CoroutineScope

private class FileCopyLambda(private val src: File, private val dst: File) {
    /**
     * copyTo returns the destination file and throws if src does not exist.
     */
    suspend operator fun invoke(scope: CoroutineScope): File = src.copyTo(dst, overwrite = true)
}
