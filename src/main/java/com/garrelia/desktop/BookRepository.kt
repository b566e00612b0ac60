package com.garrelia.desktop

import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.localization.Localizer
import com.garrelia.core.marian.LanguageResolver
import com.garrelia.core.marian.ModelCatalog
import com.garrelia.core.marian.TranslationModel
import com.garrelia.core.reader.LanguageCodes
import com.garrelia.core.reader.TranslationSyncNotice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The translation side of the desktop reader: the pending model download offer, the pairs
 * the reader has dismissed, and the calls into the [TranslationManager].
 */
class BookRepository(
    private val translator: TranslationManager,
    /**
     * The yes/no question passed on to [TranslationSyncNotice.buildSyncWarning]; asked on the
     * IO dispatcher by default.
     */
    private val confirmCheck: suspend () -> Boolean = {
        withContext(Dispatchers.IO) { TranslationManager.canDownload() }
    },
) {
    /**
     * A translation pair the book wants but whose model is not downloaded yet. [from] and
     * [into] are the normalised language codes.
     */
    data class Wanted(val from: String, val into: String, val model: TranslationModel)

    /** The pending package, as observable Compose state. */
    private val pending = mutableStateOf<Wanted?>(null)

    /** The language pairs whose offer the reader has dismissed, so they are not offered again. */
    private val dismissed = HashSet<Pair<String, String>>()

    /** The pending package the topbar offers to fetch, or `null` when nothing is queued. */
    val wanted: Wanted? get() = pending.value

    private fun setWanted(value: Wanted?) {
        pending.value = value
    }

    /** Whether the pending package's model is already in the translator's download progress. */
    fun isDismissed(): Boolean = pending.value?.let { it.model.pair in translator.downloadProgress } ?: false

    /**
     * [LanguageResolver.normalizeLanguageCode], falling back to `zh-Hans` for Chinese and to
     * the code itself otherwise.
     */
    private fun normalizeLanguage(code: String) =
        LanguageResolver.normalizeLanguageCode(code) ?: if (LanguageCodes.normalize(code) == "zh") "zh-Hans" else code

    /**
     * Translates [lines] from [from] into [into]. When no pack exists for the pair, or its model
     * is not downloaded, every line comes back `null`; in the latter case the pair is queued as
     * the pending package unless the reader dismissed it before.
     *
     * @param from The source language code for the translation pair.
     * @param into The target language code for the translation pair.
     */
    suspend fun translate(
        lines: List<String>,
        from: String,
        into: String,
    ): List<String?> {
        // When TranslationManager.cacheDir is set, the pack lookup and download offer are skipped,
        // so nothing is ever queued on this path.
        if (TranslationManager.cacheDir != null) return translator.translateAll(lines, from, into)

        val route = translator.findPack(from, into) ?: return lines.map { null }
        if (!translator.isDownloaded(route.model)) {
            // The dismissed key uses normalised codes, matching the from/into stored in Wanted, so
            // dismiss() and this check agree on the same pair.
            val code = normalizeLanguage(from) to normalizeLanguage(into)
            // A newer undismissed pair replaces any pair already pending.
            if (code !in dismissed) setWanted(Wanted(code.first, code.second, route.model))
            // One null per input line keeps the result the same length as lines.
            return lines.map { null }
        }
        return translator.translateAll(lines, from, into)
    }

    /**
     * The prompt naming the pending package and its size.
     *
     * @return The formatted prompt or `null` when nothing is pending.
     */
    val promptMessage: String?
        get() {
            val wanted = wanted ?: return null
            return Localizer.localize(
                "Follow these two sentence by sentence? This needs %1\$@ on the computer, about %2\$@ MB. Nothing leaves it.",
                translator.describePack(wanted.model),
                ModelCatalog.getModelSizeMb(wanted.model),
            )
        }

    /**
     * Starts the download of the pending package's model.
     *
     * @param onDownloaded Runs after the download, once the pending package is cleared.
     */
    fun onConfirm(onDownloaded: () -> Unit) {
        // With nothing pending, no download starts and onDownloaded never runs.
        val wanted = wanted ?: return
        // The offer stays pending while downloading and is cleared only in the completion
        // callback.
        translator.startDownload(wanted.model) {
            // Cleared before onDownloaded runs, so the callback already sees wanted as null.
            setWanted(null)
            onDownloaded()
        }
    }

    /** Declines the pending package; its pair is not offered again. */
    fun dismiss() {
        // The pair is recorded before clearing, since setWanted(null) makes wanted null. The pair
        // is directional, so dismissing (a, b) still lets (b, a) be offered.
        wanted?.let { dismissed += it.from to it.into }
        setWanted(null)
    }

    /**
     * Builds the sync banner text through [TranslationSyncNotice.buildSyncWarning], telling it
     * which pairs have no downloaded model.
     *
     * @return The banner text or `null`.
     */
    suspend fun checkAndPrompt(
        reachableLanguages: Set<String>,
        prefsLanguagesStore: Set<String>,
        linkedLanguage: String,
        bookLanguage: String,
    ): String? {
        // The check runs on every call, before the banner is built.
        val confirmValue = confirmCheck()

        // In the pair check, a pair with no pack counts as downloaded, so only packs that exist
        // but are not fetched count as missing.
        return TranslationSyncNotice.buildSyncWarning(
            confirmValue,
            reachableLanguages,
            prefsLanguagesStore,
            linkedLanguage,
            bookLanguage,
            { src: String, tgt: String -> translator.findPack(src, tgt)?.let { translator.isDownloaded(it.model) } ?: true },
            { code: String -> TranslationManager.languageName(code) },
        )
    }
}
