package com.garrelia.desktop

import java.io.File

/** Deletes [target] and everything under it; returns whether the delete fully succeeded. */
internal class DeleteRecursivelyLambda(
    private val target: File,
) {
    /**
     * Can return false after part of the tree has already been deleted.
     */
    suspend operator fun invoke(): Boolean = target.deleteRecursively()
}
