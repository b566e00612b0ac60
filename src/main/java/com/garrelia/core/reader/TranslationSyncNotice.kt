package com.garrelia.core.reader

/**
 * Builds the notice shown when two books read side by side can't be kept in step,
 * or returns null when no notice is needed.
 */
object TranslationSyncNotice {
    suspend fun buildSyncWarning(
        offlineOnly: Boolean,
        sourceLanguages: Set<String>,
        targetLanguages: Set<String>,
        sourceTitle: String,
        targetTitle: String,
        translateFn: suspend (String, String) -> Boolean,
        languageNameFn: (String) -> String,
    ): String? {
        if (offlineOnly) return null
        // Sorting makes the chosen pair the same whichever order the sets come in; an empty set
        // means there is nothing to pair.
        val src = sourceLanguages.sorted().firstOrNull() ?: return null
        val tgt = targetLanguages.sorted().firstOrNull() ?: return null
        // A shared language needs no translation.
        if (sourceLanguages.any { it in targetLanguages }) return null

        // True means the pair is available, so no notice.
        val ok = translateFn(src, tgt)
        if (ok) return null

        val s = languageNameFn(src)
        val t = languageNameFn(tgt)
        return "Offline, the $s and $t translation languages can’t be downloaded, so " +
            "“$sourceTitle” and “$targetTitle” won’t keep in step with each other until " +
            "you’re online. You can still read them side by side."
    }
}
