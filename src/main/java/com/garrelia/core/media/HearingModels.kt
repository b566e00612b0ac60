/*
 * Lists the speech recognition models that can be downloaded and maps each one to its place on
 * disk. The model's archive URL is built by sources from the catalogue base URL. The files map
 * becomes HearingModel.metadata and describes what the unpacked model contains. Every path helper
 * goes through modelDir under a Hearing folder in the caller's support directory, so isInstalled
 * and deleteModel look at the same place.
 */
package com.garrelia.core.media

import com.garrelia.core.voices.NaturalVoiceSource
import com.garrelia.core.voices.VoiceCatalog
import java.io.File

/**
 * The speech recognition models that can be downloaded. The archives are fetched
 * from the voice catalogue's base URL.
 */
object HearingModels {

    /**
     * This list is built once, when the object is first used, so later changes to the base URL do
     * not reach these sources.
     */
    val models: List<HearingModel> = run {
        val smallUs = sources(
            "vosk-model-small-en-us-0.15.tar",
            70_911_488,
            "6cf7c8c39a66d1364887d47289ade5a970a79f0754934574bdd608b0728e05ae",
        )

        // Every file of the unpacked model, with its hash.
        val files = mapOf(
            "README" to "c0cf286e4f7783306c5f6469b37db69228fb16803b03cae661edb2d7bba64ebb",
            "am/final.mdl" to "75370a0137f9daf8f469dedd7daa4513ae7a621f03240c6e512e2b50b656a7b6",
            "conf/mfcc.conf" to "1e2228006d01d805ad1c267fee9f79709ca87ac51bd82b0e3f5c69ba543f0fc4",
            "conf/model.conf" to "8f14cb1eeb07c762c371db648c6be688d347236155ca0f64fb13b6567a8ce81f",
            "graph/disambig_tid.int" to "9ad87cc166d0998f08f758f47a6223a120dfffcbee805c4849c3aa5e6bb3c0fc",
            "graph/Gr.fst" to "023c8b7e30704a9e37765c635c252e608a02f361235bf94abdcf2a5225d85b20",
            "graph/HCLr.fst" to "5caafba3081e1646545ac6bff0dd7a318e53dcbdc86f237909ce1d2ac1293d34",
            "graph/phones/word_boundary.int" to "da199d9c991e0e84681ddbb34627b915b26302d50a8fdaa23c51e2bc3a50b5c3",
            "ivector/final.dubm" to "8c5d7dd69d2122313baaf19f61f35dd3fa18b70c62ac0687e311e1c46e6daca7",
            "ivector/final.ie" to "3f37faf90c375b9e4740b569398b5829ed9cc07d19be6d441f72c3b71d7efcc6",
            "ivector/final.mat" to "ddd83586dc5f928cda8738b922c85ffe38fc789cb5f9151a712ca12f37265382",
            "ivector/global_cmvn.stats" to "33be09afcc80059847a275c3d043b51f1ab954c7c2438ddbbf4745e8ba144ff9",
            "ivector/online_cmvn.conf" to "a2f3571754b64297cb7efb2e7ca3df61995c5a45fcbb97188f90613552bb2dfe",
            "ivector/splice.conf" to "9f0c5f7c82d18eaf25d8bce470efa9f7741f88411fe428774bc0a9bb69a24756",
        )

        // The folder becomes the model's name, and modelDir uses that name as its directory under
        // Hearing.
        listOf(HearingModel("en", "vosk-model-small-en-us-0.15", smallUs, files))
    }

    private fun sources(file: String, size: Long, sha256: String): List<NaturalVoiceSource> {
        // Trailing slashes are trimmed so that joining with one slash never doubles it.
        val base = VoiceCatalog.baseUrl.orEmpty().trimEnd('/')
        return listOf(NaturalVoiceSource("$base/$file", size, sha256))
    }

    /**
     * This rounds to the nearest megabyte: 1_499_999 bytes gives 1, and 1_500_000 gives 2.
     */
    fun sizeMb(model: HearingModel): Long = (model.sizeBytes + 500_000) / 1_000_000
    fun hearingDir(support: File): File = File(support, "Hearing")
    fun modelDir(model: HearingModel, support: File): File = File(hearingDir(support), model.name)

    /** Installed only when every file of the model is present, not the directory alone. */
    fun isInstalled(model: HearingModel, support: File): Boolean {
        val dir = modelDir(model, support)
        // This checks only that each listed file exists as a regular file, not its hash. An empty
        // map would count as installed.
        return model.metadata.keys.all { File(dir, it).isFile }
    }

    /**
     * Only this model's folder is removed, and the Hearing folder stays.
     */
    fun deleteModel(model: HearingModel, support: File) {
        modelDir(model, support).deleteRecursively()
    }
}
