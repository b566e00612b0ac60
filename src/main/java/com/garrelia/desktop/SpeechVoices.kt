package com.garrelia.desktop

import java.util.Locale

import com.garrelia.core.voices.VoiceCatalog

/** macOS TTS voice catalog. */
object SpeechVoices {
    /** Novelty voices left out of [voices]. */
    private val EXCLUDED_VOICES = setOf(
        "Albert", "Bad News", "Bahh", "Bells", "Boing", "Bubbles", "Cellos",
        "Good News", "Jester", "Organ", "Superstar", "Trinoids", "Whisper",
        "Wobble", "Zarvox", "Fred", "Junior", "Ralph", "Kathy", "Deranged",
        "Hysterical", "Pipe Organ", "Princess",
    )

    /** Installed macOS voices as (name, locale) pairs, e.g. locale zh_CN. */
    private val voices: List<Pair<String, String>> by lazy {
        // Any failure, such as the say command being absent, gives an empty list, so resolveVoice
        // returns null.
        runCatching {
            val p = ProcessBuilder("say", "-v", "?")
                .redirectErrorStream(true).start()
            // The output is read fully before waitFor, so a full pipe buffer cannot stall the
            // process.
            val out = p.inputStream.bufferedReader().readLines()
            p.waitFor()
            // A line such as "Alex   en_US   # text" yields ("Alex", "en_US").
            val line = Regex("""^(.+?)\s+([a-z]{2,3}_[A-Za-z0-9]+)\s+#""")
            out.mapNotNull { l ->
                line.find(l)?.let { it.groupValues[1].trim() to it.groupValues[2] }
            }.filter { it.first.substringBefore(" (") !in EXCLUDED_VOICES }
        }.getOrDefault(emptyList())
    }

    /**
     * macOS installs several voices for Chinese; prefer the requested region
     * (zh-Hant -> zh_TW, then zh_HK; other Chinese -> zh_CN), else any voice
     * of the same language. Returns null when the language is unknown, is the
     * system default (unless zh-Hant), or no matching voice is installed.
     */
    fun resolveVoice(lang: String?): String? {
        val code = VoiceCatalog.normalizeLanguage(lang) ?: return null
        val tag = lang ?: ""
        // zh-Hant is exempt so that Traditional Chinese still gets a voice on a Chinese-default
        // system.
        if (code == Locale.getDefault().language && !tag.startsWith("zh-Hant")) return null
        val locales = when {
            tag.startsWith("zh-Hant") -> listOf("zh_TW", "zh_HK")
            code == "zh" -> listOf("zh_CN")
            else -> emptyList()
        }
        // An exact locale match wins; otherwise any voice whose locale shares the language prefix
        // is used.
        return voices.firstOrNull { it.second in locales }?.first
            ?: voices.firstOrNull { it.second.substringBefore('_') == code }?.first
    }
}
