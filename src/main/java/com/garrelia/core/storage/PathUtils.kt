package com.garrelia.core.storage

/** Path arithmetic on '/'-separated remote paths; no platform file APIs here. */
object PathUtils {

    /** Drops the empty parts, so no leading, trailing or doubled slashes remain. */
    fun normalize(path: String): String = path.split("/").filter { it.isNotEmpty() }.joinToString("/")

    /** Joins [name] onto [folder], normalizing the slashes between them. */
    fun join(folder: String, name: String): String =
        (folder.split("/") + name.split("/")).filter { it.isNotEmpty() }.joinToString("/")

    /** The parent of the normalized [path], or "" at the root. */
    fun parent(path: String): String = normalize(path).substringBeforeLast('/', "")

    /** The final component of [path]. */
    fun fileName(path: String): String = normalize(path).substringAfterLast('/')
}
