package com.garrelia.core.engine

import com.garrelia.core.localization.Localizer

/** Whether to offer downloading the Reading Engine: only on a supported platform,
 *  only when nothing is installed or partly downloaded, and only while the user
 *  has made no choice yet. */
object DownloadPrompt {

    enum class DownloadChoice(val key: String) {
        download("download"),
        notNow("not-now"),
        ;

        companion object {
            /**
             * A null or unknown stored key gives null, which shouldPrompt treats as no choice
             * made.
             */
            fun fromKey(key: String?): DownloadChoice? = entries.firstOrNull { it.key == key }
        }
    }

    /**
     * Any recorded choice, notNow included, stops the prompt.
     */
    fun shouldPrompt(
        hostPlatform: EngineInstaller.EnginePlatform?,
        isInstalled: Boolean,
        choice: DownloadChoice?,
        hasPartialDownload: Boolean,
    ): Boolean =
        hostPlatform != null &&
            !isInstalled &&
            !hasPartialDownload &&
            choice == null

    fun title(): String = Localizer.localize("Download the Reading Engine?")

    /**
     * The placeholder takes sizeMb, so windowsX64's 175,767,003 bytes show as about 176 MB.
     */
    fun message(platform: EngineInstaller.EnginePlatform): String =
        Localizer.localize(
            "Books can be laid out by Chromium, the engine of Chrome and Edge, as the iPhone, iPad and Android apps lay them out: the book’s own styles, vertical Japanese and Chinese pages, furigana and hyphenation. It is downloaded once (about %1\$@ MB) and kept on this computer; you can remove it in Settings › Storage. Until then, books open in Calibre Reader’s own pages.",
            EngineInstaller.sizeMb(platform),
        )
}
