/*
 * Describes the downloadable speech-model packs and the voices they provide, and answers which
 * voices and packs apply to a language and whether they are installed. A language code is
 * normalized through LanguageCodes, then voices are filtered and sorted, mapped to their engines,
 * and each engine is mapped to a pack. A pack counts as installed when every file named in its
 * metadata exists under the library's Voices folder in a subfolder named after the pack. sha256
 * hashes a file by streaming it, giving lowercase hex in the same form as the catalog's hash
 * strings. baseUrl is read once from a system property when the object is first initialized.
 */
package com.garrelia.core.voices

import com.garrelia.core.reader.LanguageCodes
import java.io.File
import java.security.MessageDigest

object VoiceCatalog {
    /**
     * Evaluated once at object initialization, so setting the property later has no effect.
     * runCatching turns any exception from System.getProperty, such as a SecurityException, into
     * null, which then falls back to the default.
     */
    val baseUrl: String = normalizeBaseUrl(runCatching { System.getProperty("garrelia.r2") }.getOrNull())

    fun normalizeBaseUrl(configured: String?): String =
        configured?.trim()?.takeIf { it.isNotEmpty() }
            ?: "https://voice-mirror.example/"

    private val archivesByName = mapOf(
        "kokoro-multi-lang-v1_0" to NaturalVoiceSource("kokoro-multi-lang-v1_0.tar", 353_778_176, "40b2a3e75c037508a082aa32febb83f6377d86d508a94bd685c096e8aff57216"),
        "sherpa-onnx-supertonic-3-tts-int8-2026-05-11" to NaturalVoiceSource("sherpa-onnx-supertonic-3-tts-int8-2026-05-11.tar", 145_304_576, "dd10b6a2b8a344d0b163bb867a708d99926010b20690e78cc15c4def8d4c740a")
    )

    // Mirror archive first, GitHub release as fallback.
    private fun buildArchives(name: String, githubFileName: String, githubBytes: Long, githubSha256: String): List<NaturalVoiceSource> =
        listOfNotNull(archivesByName[name]?.let { it.copy(url = "${baseUrl.trimEnd('/')}/${it.url}") }) + listOf(
            NaturalVoiceSource("https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/$githubFileName", githubBytes, githubSha256)
        )

    /**
     * Order matters: modelFor returns index 0 for Kokoro and index 1 for everything else, so
     * reordering or inserting packs changes which pack an engine gets. Each metadata map pairs a
     * file expected after extraction with its SHA-256. isInstalled checks only that these names
     * exist, not their hashes.
     */
    val models: List<NaturalVoicePack> = listOf(
        NaturalVoicePack(TtsEngine.KOKORO, "kokoro-multi-lang-v1_0",
            buildArchives("kokoro-multi-lang-v1_0", "kokoro-multi-lang-v1_0.tar.bz2", 349_906_910, "c5f7e2d2caf082bc1d20fb70334a61d99d20b484500aad32e7cf84c128ea3298"),
            mapOf("model.onnx" to "b40f62b166ac8164b0627ef48a0b358eda0985e272fb03ef5252e7206305da11", "tokens.txt" to "6ebb6bb288f20f3ae8d004d3c2ca27697da27c037d75e81a60e2a6a663f95425", "voices.bin" to "1c5a5b983d3d50d8586d437a51f3faa2da7919ce76a013c081e65671a3447c29", "LICENSE" to "cfc7749b96f63bd31c3c42b5c471bf756814053e847c10f3eb003417bc523d30")),
        NaturalVoicePack(TtsEngine.SUPERTONIC, "sherpa-onnx-supertonic-3-tts-int8-2026-05-11",
            buildArchives("sherpa-onnx-supertonic-3-tts-int8-2026-05-11", "sherpa-onnx-supertonic-3-tts-int8-2026-05-11.tar.bz2", 128_774_318, "82fa96f91c4ef8abaae3a14a3f4153facf88bed821d1f7331cec2700f432c427"),
            mapOf("duration_predictor.int8.onnx" to "c3eb91414d5ff8a7a239b7fe9e34e7e2bf8a8140d8375ffb14718b1c639325db", "text_encoder.int8.onnx" to "c7befd5ea8c3119769e8a6c1486c4edc6a3bc8365c67621c881bbb774b9902ff", "vector_estimator.int8.onnx" to "20cd86fa5c6effedfda0e7cffe5b0569ca401c440a0c3a1d72bf39286c0db3fd", "vocoder.int8.onnx" to "e923d60f53f95eb1ce235f1dc33ec56d9c057823c96fa6f8acf98f32b0da6152", "tts.json" to "42078d3aef1cd43ab43021f3c54f47d2d75ceb4e75f627f118890128b06a0d09", "unicode_indexer.bin" to "8402ca48e5189a8950138580b0fff64db6f072f24ac07cd54ba8b2fbb9883b30", "voice.bin" to "67d5209b0ee8ce6c74105ffbe12fe6a7628aea3b4ba2fcb308a4a67938a93ce8", "LICENSE" to "0dfe0d0ba84416fe3879d9a34f4909d8d0137c78d1e95834177b0414ac096fa2")))

    private val kokoroEngine = TtsEngine.KOKORO
    private val supertonicEngine = TtsEngine.SUPERTONIC

    /**
     * Builds a VoiceDescriptor from positional arguments so that each table row stays short.
     * accent is null unless it is given.
     */
    private fun v(language: String, isFemale: Boolean, rank: Int, displayName: String, engine: TtsEngine, speakerId: Int, styleId: String, accent: String? = null) =
        VoiceDescriptor(language, isFemale, rank, displayName, engine, speakerId, styleId, accent)

    /**
     * Entry order does not matter because voicesFor sorts the results. rank orders voices within
     * one language and gender. Supertonic rows always pair the same speakerId with the same
     * styleId (F1 with 0 through F5 with 4, and M1 with 5 through M5 with 9), so the same style is
     * reused across languages. English mixes both engines, Chinese uses only Kokoro, and the two
     * British English voices are appended at rank 4.
     */
    val voices: List<VoiceDescriptor> = listOf(
        v("ar", true, 1, "ليلى", supertonicEngine, 2, "F3"), v("ar", false, 1, "عمر", supertonicEngine, 8, "M4"),
        v("bg", true, 1, "Мария", supertonicEngine, 4, "F5"), v("bg", false, 1, "Георги", supertonicEngine, 5, "M1"),
        v("cs", true, 1, "Tereza", supertonicEngine, 1, "F2"), v("cs", false, 1, "Vojtěch", supertonicEngine, 9, "M5"),
        v("da", true, 1, "Freja", supertonicEngine, 0, "F1"), v("da", false, 1, "Mads", supertonicEngine, 9, "M5"),
        v("de", true, 1, "Greta", supertonicEngine, 0, "F1"), v("de", false, 1, "Lukas", supertonicEngine, 8, "M4"),
        v("el", true, 1, "Ελένη", supertonicEngine, 2, "F3"), v("el", false, 1, "Νίκος", supertonicEngine, 9, "M5"),
        v("en", true, 1, "Hannah", kokoroEngine, 3, "af_heart"), v("en", true, 2, "Grace", supertonicEngine, 0, "F1"), v("en", true, 3, "Sarah", kokoroEngine, 9, "af_sarah"),
        v("en", false, 1, "James", supertonicEngine, 5, "M1"), v("en", false, 2, "Liam", kokoroEngine, 15, "am_liam"), v("en", false, 3, "Oliver", supertonicEngine, 6, "M2"),
        v("es", true, 1, "Lucía", supertonicEngine, 0, "F1"), v("es", false, 1, "Mateo", supertonicEngine, 5, "M1"),
        v("et", true, 1, "Liis", supertonicEngine, 4, "F5"), v("et", false, 1, "Rasmus", supertonicEngine, 8, "M4"),
        v("fi", true, 1, "Aino", supertonicEngine, 4, "F5"), v("fi", false, 1, "Eero", supertonicEngine, 5, "M1"),
        v("fr", true, 1, "Camille", supertonicEngine, 4, "F5"), v("fr", false, 1, "Louis", supertonicEngine, 8, "M4"),
        v("hi", true, 1, "अनन्या", supertonicEngine, 0, "F1"), v("hi", false, 1, "आरव", supertonicEngine, 9, "M5"),
        v("hr", true, 1, "Ana", supertonicEngine, 1, "F2"), v("hr", false, 1, "Ivan", supertonicEngine, 8, "M4"),
        v("hu", true, 1, "Zsófia", supertonicEngine, 2, "F3"), v("hu", false, 1, "Bence", supertonicEngine, 5, "M1"),
        v("id", true, 1, "Sari", supertonicEngine, 2, "F3"), v("id", false, 1, "Budi", supertonicEngine, 6, "M2"),
        v("it", true, 1, "Giulia", supertonicEngine, 3, "F4"), v("it", false, 1, "Marco", supertonicEngine, 6, "M2"),
        v("ja", true, 1, "陽菜", supertonicEngine, 0, "F1"), v("ja", false, 1, "蓮", supertonicEngine, 8, "M4"),
        v("ko", true, 1, "서연", supertonicEngine, 2, "F3"), v("ko", false, 1, "민준", supertonicEngine, 8, "M4"),
        v("lt", true, 1, "Gabija", supertonicEngine, 0, "F1"), v("lt", false, 1, "Jonas", supertonicEngine, 6, "M2"),
        v("lv", true, 1, "Laura", supertonicEngine, 0, "F1"), v("lv", false, 1, "Mārtiņš", supertonicEngine, 8, "M4"),
        v("nl", true, 1, "Sanne", supertonicEngine, 2, "F3"), v("nl", false, 1, "Daan", supertonicEngine, 7, "M3"),
        v("pl", true, 1, "Zofia", supertonicEngine, 4, "F5"), v("pl", false, 1, "Jakub", supertonicEngine, 5, "M1"),
        v("pt", true, 1, "Beatriz", supertonicEngine, 0, "F1"), v("pt", false, 1, "João", supertonicEngine, 6, "M2"),
        v("ro", true, 1, "Ioana", supertonicEngine, 2, "F3"), v("ro", false, 1, "Andrei", supertonicEngine, 9, "M5"),
        v("ru", true, 1, "Дарья", supertonicEngine, 0, "F1"), v("ru", false, 1, "Алексей", supertonicEngine, 8, "M4"),
        v("sk", true, 1, "Zuzana", supertonicEngine, 0, "F1"), v("sk", false, 1, "Matej", supertonicEngine, 5, "M1"),
        v("sl", true, 1, "Nika", supertonicEngine, 1, "F2"), v("sl", false, 1, "Luka", supertonicEngine, 5, "M1"),
        v("sv", true, 1, "Elsa", supertonicEngine, 0, "F1"), v("sv", false, 1, "Erik", supertonicEngine, 8, "M4"),
        v("tr", true, 1, "Elif", supertonicEngine, 0, "F1"), v("tr", false, 1, "Emre", supertonicEngine, 8, "M4"),
        v("uk", true, 1, "Оксана", supertonicEngine, 2, "F3"), v("uk", false, 1, "Тарас", supertonicEngine, 5, "M1"),
        v("vi", true, 1, "Lan", supertonicEngine, 4, "F5"), v("vi", false, 1, "Minh", supertonicEngine, 6, "M2"),
        v("zh", true, 1, "雨桐", kokoroEngine, 47, "zf_xiaoxiao"), v("zh", true, 2, "思琪", kokoroEngine, 45, "zf_xiaobei"), v("zh", true, 3, "欣怡", kokoroEngine, 48, "zf_xiaoyi"),
        v("zh", false, 1, "子轩", kokoroEngine, 50, "zm_yunxi"), v("zh", false, 2, "浩然", kokoroEngine, 52, "zm_yunyang"), v("zh", false, 3, "宇航", kokoroEngine, 49, "zm_yunjian"),
        v("en", true, 4, "Lily", kokoroEngine, 23, "bf_lily", "British"), v("en", false, 4, "George", kokoroEngine, 26, "bm_george", "British")
    )

    /**
     * Keyed by the same language codes that appear in voices. A language added to voices without
     * an entry here returns null from this map.
     */
    val sampleTexts: Map<String, String> = mapOf(
        "ar" to "عند الباب وقفت امرأة شابة، مبللة تمامًا بالمطر، تحمل صندوقًا خشبيًا صغيرًا.",
        "bg" to "На прага стоеше млада жена, мокра до кости от дъжда, с малка дървена кутия в ръцете.",
        "cs" to "Ve dveřích stála mladá žena, promoklá deštěm, a v rukou držela malou dřevěnou krabičku.",
        "da" to "Uden for døren stod en ung kvinde, gennemblødt af regnen, med en lille træskrin i hænderne.",
        "de" to "Vor der Tür stand eine junge Frau, vom Regen durchnässt, mit einer kleinen Holzkiste in den Händen.",
        "el" to "Στην πόρτα στεκόταν μια νεαρή γυναίκα, μουσκεμένη από τη βροχή, κρατώντας ένα μικρό ξύλινο κουτί.",
        "en" to "At the door stood a young woman, soaked by the rain, holding a small wooden box.",
        "es" to "En la puerta había una mujer joven, empapada por la lluvia, que sostenía una pequeña caja de madera.",
        "et" to "Ukse taga seisis noor naine, vihmast läbimärg, väike puukarp käes.",
        "fi" to "Oven takana seisoi nuori nainen, sateesta läpimärkä, pieni puulaatikko käsissään.",
        "fr" to "Devant la porte se tenait une jeune femme, trempée par la pluie, qui serrait contre elle une petite boîte en bois.",
        "hi" to "दरवाज़े पर एक युवती खड़ी थी, बारिश में पूरी तरह भीगी हुई, हाथों में लकड़ी का एक छोटा-सा डिब्बा लिए।",
        "hr" to "Na vratima je stajala mlada žena, mokra do kože od kiše, s malom drvenom kutijom u rukama.",
        "hu" to "Az ajtóban egy fiatal nő állt, bőrig ázva az esőtől, kezében egy kis fadobozzal.",
        "id" to "Di depan pintu berdiri seorang perempuan muda, basah kuyup karena hujan, memegang sebuah kotak kayu kecil.",
        "it" to "Sulla porta c'era una giovane donna, fradicia di pioggia, che stringeva una piccola scatola di legno.",
        "ja" to "扉の前には、雨にずぶ濡れになった若い女性が、小さな木の箱を抱えて立っていた。",
        "ko" to "문 앞에는 비에 흠뻑 젖은 젊은 여자가 작은 나무 상자를 들고 서 있었다.",
        "lt" to "Tarpduryje stovėjo jauna moteris, permirkusi nuo lietaus, rankose laikydama mažą medinę dėžutę.",
        "lv" to "Durvīs stāvēja jauna sieviete, lietū izmirkusi, rokās turot mazu koka kastīti.",
        "nl" to "Voor de deur stond een jonge vrouw, doorweekt van de regen, met een klein houten kistje in haar handen.",
        "pl" to "W drzwiach stała młoda kobieta, przemoczona deszczem, trzymająca małe drewniane pudełko.",
        "pt" to "À porta estava uma jovem, encharcada pela chuva, segurando uma pequena caixa de madeira.",
        "ro" to "În ușă stătea o tânără, udă leoarcă de ploaie, ținând în mâini o cutiuță de lemn.",
        "ru" to "На пороге стояла молодая женщина, промокшая под дождём, с маленькой деревянной шкатулкой в руках.",
        "sk" to "Vo dverách stála mladá žena, premočená od dažďa, a v rukách držala malú drevenú škatuľku.",
        "sl" to "Pred vrati je stala mlada ženska, premočena od dežja, in v rokah držala majhno leseno skrinjico.",
        "sv" to "Utanför dörren stod en ung kvinna, genomblöt av regnet, med en liten träask i händerna.",
        "tr" to "Kapıda yağmurdan sırılsıklam olmuş genç bir kadın duruyordu, elinde küçük tahta bir kutu vardı.",
        "uk" to "На порозі стояла молода жінка, змокла під дощем, з маленькою дерев'яною скринькою в руках.",
        "vi" to "Trước cửa là một cô gái trẻ, ướt sũng vì mưa, tay ôm một chiếc hộp gỗ nhỏ.",
        "zh" to "门口站着一位年轻的女子，被雨淋得湿透，手里捧着一个小木盒。"
    )

    /**
     * Recomputed on every access. The codes are sorted as plain strings, with one entry per code
     * however many voices it has.
     */
    val languages: List<String> get() = voices.map { it.language }.distinct().sorted()
    /**
     * Returns whatever LanguageCodes.normalize gives. A null result makes voicesFor, and
     * everything built on it, return an empty list.
     */
    fun normalizeLanguage(value: String?): String? = LanguageCodes.normalize(value)
    /**
     * Female voices come before male ones, then lower rank comes first. For "en" the order is
     * Hannah, Grace, Sarah, Lily, then James, Liam, Oliver, George. Matching is exact, so the
     * input must normalize to the same code used in the table.
     */
    fun voicesFor(language: String?): List<VoiceDescriptor> = normalizeLanguage(language)?.let { code -> voices.filter { it.language == code }.sortedWith(compareBy({ if (it.isFemale) 0 else 1 }, { it.rank })) } ?: emptyList()
    /**
     * Goes through the full filter and sort, so it is true exactly when normalization succeeds and
     * at least one voice has that code.
     */
    fun hasVoices(language: String?): Boolean = voicesFor(language).isNotEmpty()
    // Any engine other than Kokoro resolves to the Supertonic pack.
    fun modelFor(engine: TtsEngine): NaturalVoicePack = if (engine == TtsEngine.KOKORO) models[0] else models[1]
    /**
     * Engines appear in the order of the sorted voices, without duplicates. "en" starts with
     * Hannah on Kokoro, so it yields the Kokoro pack and then the Supertonic pack. "zh" yields
     * only the Kokoro pack, and an unknown language yields an empty list.
     */
    fun modelsFor(language: String?): List<NaturalVoicePack> = voicesFor(language).map { it.engine }.distinct().map(::modelFor)
    /**
     * Only builds the path; the directory is neither created nor checked here.
     */
    fun voicesDir(libraryDir: File): File = File(libraryDir, "Voices")
    /**
     * Uses pack.name as the folder name, so renaming a pack makes its existing install invisible.
     */
    fun modelDir(pack: NaturalVoicePack, libraryDir: File): File = File(voicesDir(libraryDir), pack.name)
    /**
     * True only if every metadata file exists as a regular file, so a partly extracted pack
     * reports false. Hashes are not compared, so a corrupt file with the right name still counts.
     * A pack with empty metadata would count as installed.
     */
    fun isInstalled(pack: NaturalVoicePack, libraryDir: File): Boolean =
        pack.metadata.all { (name, _) -> File(modelDir(pack, libraryDir), name).isFile }
    /**
     * Checks the disk for every pack on each call, even packs that the language does not use.
     */
    fun installedVoices(language: String?, libraryDir: File): List<VoiceDescriptor> {
        // An engine is kept only when its whole pack is present, so a voice is offered only if all
        // of its pack's files exist.
        val installedEngines = models.filter { isInstalled(it, libraryDir) }.map { it.engine }.toSet()
        // Keeps the female-first, rank-ordered sorting from voicesFor.
        return voicesFor(language).filter { it.engine in installedEngines }
    }

    /**
     * Throws if the file cannot be opened. The stream is closed by use even when reading fails.
     */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(4 * 1024 * 1024)
            while (true) {
                // read returns -1 at end of stream. A short read adds only the bytes actually
                // read, so the digest matches the file exactly.
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each of the 32 digest bytes becomes exactly two lowercase hex digits, including negative
        // bytes, giving a 64-character string comparable with the catalog's hashes.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
