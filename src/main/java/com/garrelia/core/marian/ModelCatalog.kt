/*
 * Declares the two built-in translation models and resolves a source/target pair to a model and
 * its target token. Each model has one download tar with a byte size and sha256, plus a sha256 for
 * each extracted file. findRoute relies on LanguageResolver for normalization. The directory
 * helpers fix the layout root/Translation/opus-mt-<pair>, which isInstalled checks and deleteModel
 * removes.
 */
package com.garrelia.core.marian

import com.garrelia.core.reader.LanguageCodes
import com.garrelia.core.voices.NaturalVoiceSource
import com.garrelia.core.voices.VoiceCatalog
import java.io.File

/**
 * Translation models: OPUS-MT tars, one per direction.
 */
object ModelCatalog {
    private const val EN_ZH = "opus-mt-en-zh.tar"
    private const val ZH_EN = "opus-mt-zh-en.tar"

    /**
     * Order matters: findRoute returns the first model whose source and target match. Each codes
     * entry maps a target tag to its token, or to null when the model needs none.
     */
    val models: List<TranslationModel> = listOf(
        TranslationModel(
            pair = "en-zh",
            from = "en",
            codes = linkedMapOf("zh-Hans" to ">>cmn_Hans<<", "zh-Hant" to ">>cmn_Hant<<"),
            sources = buildSources(EN_ZH, 149_832_704L, "4abc7ba5b0f810641f4dcac096d7184bf7a68f7df18754a2b28293fc4d2de782"),
            files = mapOf(
                "README.md" to "83eee2a6598751f746a057e10d5c9dfd71d6b0cf0146f9e6c1bb3ebd6e90959b",
                "translator.json" to "215d1c92cd7c2d0395a74ca7a6be1a09804510b15799e581cbdcaded86e8449f",
                "vocab.json" to "f1832ca38f7aa158b9a944ff583e4901e6b37d9d4ad9241f03838e636e9cfb03",
                "source.spm" to "5775ddc9e3ff2fae91554da56468ad35ff56edaba870fea74447bc7234bfdaa8",
                "target.spm" to "81dc94efa84e4025ef38d25d5d07429fe41e3eb29d44003f1db6fe98487b0052",
                "encoder.onnx" to "3c693dece30aca12418ed99056aa40ebb0aa28daf12c9984cd2b1980519e3813",
                "decoder.onnx" to "9ff63497dd97a948c7b3dadbbdddb7aeae9771cd2b5f6a5db0148f4145ba8e23",
            ),
        ),
        TranslationModel(
            pair = "zh-en",
            from = "zh",
            codes = linkedMapOf("en" to null), // no target token
            sources = buildSources(ZH_EN, 149_833_216L, "50b622383b0f3ba0488b3d30580d69c465daf5ddf9ee38f3dc365fb21c85a39b"),
            files = mapOf(
                "README.md" to "7f4b7f90672cd55b85b213bbe21f4b2d0c92327e885734b7e86b019feb145a6b",
                "translator.json" to "3a241e0797cdad7c962ec324937d555f73d78cc7f780bd20c3785befa5a40125",
                "vocab.json" to "c0f79ee4c413ccb24cd808a0c727eec85b2130f23c82802cc1caeb07b5f0d458",
                "source.spm" to "e27a3a1b539f4959ec72ea60e453f49156289f95d4e6000b29332efc45616203",
                "target.spm" to "6a881f4717cd7265f53fea54fd3dc689c767c05338fac7a4590f3088cb2d7855",
                "encoder.onnx" to "f2556ef55705427cbffd71459fb3eef8972aada5b3d0ebb9b7d541a16c3b328f",
                "decoder.onnx" to "5d975a53a2f4f907227760b3579a107887c97784b4c73b2dd047e15c84516d67",
            ),
        ),
    )

    private val supportedLanguages = listOf("en", "zh-Hans", "zh-Hant")
    /**
     * LanguageResolver.supportedLanguages reads this list on each access, so it defines what
     * counts as supported everywhere.
     */
    val languageCodes: List<String> get() = supportedLanguages

    /** Single download source for [tar], under the [VoiceCatalog] base URL. */
    private fun buildSources(
        tar: String, bytes: Long, sha256: String,
    ): List<NaturalVoiceSource> {
        // Trailing slashes are trimmed, so the tar name is joined with exactly one slash.
        val base = VoiceCatalog.baseUrl.orEmpty().let { it.trimEnd('/') + "/$tar" }
        return listOf(NaturalVoiceSource(base, bytes, sha256))
    }

    /** A model and its token for the target language. */
    data class Route(val model: TranslationModel, val code: String?)

    fun findRoute(from: String?, to: String?): Route? {
        /**
         * Plain "zh" normalizes to null because it names no script, so the fallback treats it as
         * zh-Hans; a side that still resolves to nothing makes the lookup return null.
         */
        val f = LanguageResolver.normalizeLanguageCode(from)
            ?: if (from != null && LanguageCodes.normalize(from) == "zh") "zh-Hans" else null
            ?: return null
        val t = LanguageResolver.normalizeLanguageCode(to)
            ?: if (to != null && LanguageCodes.normalize(to) == "zh") "zh-Hans" else null
            ?: return null
        /**
         * Only the source's primary subtag is compared, so a zh-Hant source still matches the
         * zh-en model. A target of "zh_TW" becomes zh-Hant and gets the en-zh token for it, while
         * zh to zh finds no model.
         */
        val model = models.firstOrNull { it.from == f.substringBefore('-') && t in it.codes }
            ?: return null
        return Route(model, model.codes[t])
    }

    /**
     * Rounds to the nearest megabyte: 149_832_704 plus 500_000, divided by 1_000_000, gives 150.
     */
    fun getModelSizeMb(model: TranslationModel): Long =
        (model.totalSize + 500_000) / 1_000_000

    fun getTranslationDir(root: File): File = File(root, "Translation")

    /**
     * For en-zh this is root/Translation/opus-mt-en-zh, the directory isInstalled inspects.
     */
    fun getModelDir(model: TranslationModel, root: File): File =
        File(getTranslationDir(root), model.name)

    /** True when every file listed in the model's metadata exists in its directory. */
    fun isInstalled(model: TranslationModel, root: File): Boolean =
        model.metadata.keys.all { File(getModelDir(model, root), it).isFile }

    /**
     * Removes the whole model directory and everything under it, which is where isInstalled looks.
     */
    fun deleteModel(model: TranslationModel, root: File) {
        getModelDir(model, root).deleteRecursively()
    }
}
