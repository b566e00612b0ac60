/*
 * Holds the reader limits, usage rewards and banner rates, with defaults for every field so a
 * partial JSON object still decodes. fromJson turns a settings object into an instance, keeping
 * only the entries that decode if the whole fails. It then passes the result through withDefaults,
 * so callers never see negative counts or missing values where a default exists. The instance
 * methods read these fields to choose banners, loan options and earned days, and the companion's
 * volatile `current` lets other threads see a newly assigned instance.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import java.math.BigDecimal
import java.time.Instant
import kotlin.jvm.Volatile
import kotlin.math.floor
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

// Limits and display settings, decoded from JSON and sanitized by withDefaults().
@Serializable
data class ReadersRules(
    val freeOnlineLibraries: Int = 2,
    val freeDeviceLibraries: Int = 2,
    // Own themes; both are clamped to at most 3 in withDefaults().
    val freeOwnThemes: Int = 1,
    val supporterOwnThemes: Int = 3,
    val freePictures: Boolean = false,
    val freeAds: Boolean = true,
    val freeDevices: Int = 2,
    val supporterDevices: Int = 5,
    val sharedBooks: Int = 15,
    val fullList: Int = 100,
    // Loan length options in days; 0 is passed on as null by loanDayOptions().
    val loanDays: List<Int> = listOf(14, 30, 60, 90, 180, 365, 0),
    val largestDirectLoanMB: Int = 2048,
    val largestIconKB: Int = 5,
    val requestWords: Int = 200,
    val recallSeconds: Int = 2 * 60,
    val reportMinutes: Int = 5,
    // Usage thresholds in minutes and the days each one earns, see usageDaysFor().
    val appSomeMinutes: Int = 15,    val appSomeDays: Double = 0.5,
    val appMostMinutes: Int = 30,    val appMostDays: Double = 1.0,
    val readSomeMinutes: Int = 10,   val readSomeDays: Double = 1.0,
    val readMostMinutes: Int = 30,   val readMostDays: Double = 1.5,
    val adminMinutes: Int = 5,       val adminDays: Double = 0.5,
    val activityOfflineDays: Int = 7,
    val goalCovers: Int = 12,
    val goalCoversPhone: Int = 6,
    // Banner rates: shown on `turns` out of every `every` counts, see isDue().
    val adSupportTurns: Int = 1,
    val adSupportEvery: Int = 20,
    val tipBannerTurns: Int = 1,
    val tipBannerEvery: Int = 100,
    val rateBannerTurns: Int = 1,
    val rateBannerEvery: Int = 100,
    val promotions: List<ReadersPromotion> = emptyList(),
    val deviceBooks: Int? = null,
    val deviceBooksMB: Int? = null,
    val deviceBookHours: Int? = null
) {
    // True when deviceBooks is positive and both other device book limits are set
    val hasDeviceBookLimits: Boolean get() = (deviceBooks ?: 0) > 0 && deviceBooksMB != null && deviceBookHours != null

    // Promotions whose end lies after `now`; a promotion without an end is dropped.
    fun promotionsAfter(now: Instant): List<ReadersPromotion> =
        promotions.filter { (it.parsedEndsAt() ?: Instant.MIN) > now }

    // Zero turns switches a banner off
    fun shouldShowAdSupport(bookOpenings: Int): Boolean =
        isDue(bookOpenings, adSupportTurns, adSupportEvery)

    /**
     * Counted on page turns rather than book openings, with its own rate, by default once per 100
     * turns.
     */
    fun shouldShowTipBanner(pageTurns: Int): Boolean =
        isDue(pageTurns, tipBannerTurns, tipBannerEvery)

    /**
     * Shares the page-turn counter with the tip banner but has a separate rate, so the two can
     * fall due on different turns.
     */
    fun shouldShowRateBanner(pageTurns: Int): Boolean =
        isDue(pageTurns, rateBannerTurns, rateBannerEvery)

    /**
     * Both values are kept between 1 and 100 by withDefaults.
     */
    fun goalCoversFor(phone: Boolean): Int = if (phone) goalCoversPhone else goalCovers

    // Zero is passed on as null
    fun loanDayOptions(): List<Int?> = loanDays.map { if (it == 0) null else it }

    // Only thresholds with a positive day value are listed.
    fun appLimits(): List<TimeReward> =
        (appSomeMinutes to appSomeDays).usage + (appMostMinutes to appMostDays).usage

    /**
     * With defaults this gives two rewards, 10 minutes for 1.0 day and 30 minutes for 1.5 days.
     */
    fun readLimits(): List<TimeReward> =
        (readSomeMinutes to readSomeDays).usage + (readMostMinutes to readMostDays).usage

    /**
     * A single threshold, so the list has at most one entry.
     */
    fun adminLimits(): List<TimeReward> =
        (adminMinutes to adminDays).usage

    /**
     * Treats the pair as minutes and days, giving one TimeReward only when days is positive; a
     * zero day value, which withDefaults allows, hides that threshold from the lists.
     */
    private val Pair<Int, Double>.usage get() = if (second > 0) listOf(TimeReward(first, second)) else emptyList()

    // Days earned by the highest app threshold reached plus the highest read threshold reached.
    fun usageDaysFor(appMinutes: Int, readMinutes: Int): Double =
        (when {
            // The larger threshold is tested first so only the highest reached counts; e.g. with
            // defaults, 20 app minutes and 35 read minutes give 0.5 + 1.5 = 2.0 days.
            appMinutes >= appMostMinutes -> appMostDays
            appMinutes >= appSomeMinutes -> appSomeDays
            else -> 0.0
        }) + (when {
            // Read time is scored independently of app time, so the two day values add up.
            readMinutes >= readMostMinutes -> readMostDays
            readMinutes >= readSomeMinutes -> readSomeDays
            else -> 0.0
        })

    companion object {
        // The rules in use, the defaults until replaced
        @Volatile var current: ReadersRules = ReadersRules()

        // If the whole object fails to decode, only the entries that decode
        // on their own are kept
        fun fromJson(value: JsonElement): ReadersRules {
            // Anything other than a JSON object yields plain defaults, and withDefaults is not
            // applied on that path.
            val settings = value as? JsonObject ?: return ReadersRules()
            // Uses the client's shared Json instance, so decoding follows that instance's
            // settings.
            val json = ReadersClient.json
            // Any failure, not only a serialization error, sends decoding to the per-entry path.
            val whole = try { json.decodeFromJsonElement<ReadersRules>(settings) } catch (_: Throwable) { null }
            // Each entry is tried alone in a one-key object, where the other fields take their
            // defaults. E.g. {"sharedBooks": "x", "fullList": 50} keeps fullList 50 and drops
            // sharedBooks, which stays 15.
            return (whole ?: json.decodeFromJsonElement<ReadersRules>(JsonObject(settings.filter { (key, setting) ->
                try { json.decodeFromJsonElement<ReadersRules>(JsonObject(mapOf(key to setting))); true }
                catch (_: Throwable) { false }
            }))).withDefaults()
        }

        // Spreads `turns` hits evenly over each block of `everyNth` counts by checking whether
        // counter*turns/everyNth stepped up since counter-1.
        fun isDue(counter: Int, turns: Int, everyNth: Int): Boolean {
            // Counters start at 1, so zero or negative counts never show a banner, and neither
            // does a zero rate.
            if (counter <= 0 || turns <= 0 || everyNth <= 0) return false
            // Multiplying as Long keeps large counters from overflowing. E.g. turns 1, every 20:
            // counter 20 gives 1 > 0 (true), counter 19 gives 0 > 0 (false). With turns 3, every
            // 10, counters 4, 7 and 10 are due.
            return if (turns >= everyNth) true
            else counter.toLong() * turns / everyNth > (counter - 1).toLong() * turns / everyNth
        }

        // 2 and 5 have their own localization keys; other sizes go through the format string with
        // n as its argument.
        fun batchLabel(n: Int): String = when (n) {
            2 -> Localizer.localize("2 at a time")
            5 -> Localizer.localize("5 at a time")
            else -> Localizer.localize("%1\$@ at a time", n)
        }

        // Quarter fractions as glyphs, anything else as a plain number
        fun formatDays(days: Double): String {
            // floor splits off the whole days; for 2.5 that is 2.0 with a fraction of 0.5.
            val whole = floor(days)
            val fraction = days - whole
            // The lookup needs an exact match, which works because quarter values are exact in
            // binary floating point. A value like 1.3 leaves a fraction of 0.30000000000000004 and
            // falls through to BigDecimal, giving "1.3".
            val name = mapOf(0.0 to "", 0.25 to "¼", 0.5 to "½", 0.75 to "¾")[fraction]
                ?: return BigDecimal.valueOf(days).stripTrailingZeros().toPlainString()
            // A lone fraction drops the leading zero, so 0.25 gives "¼", 2.5 gives "2½", 3.0 gives
            // "3" and 0.0 gives "0".
            return if (whole == 0.0 && name.isNotEmpty()) name else "${whole.toInt()}${name}"
        }
    }

    // Replaces out-of-range values with the defaults and clamps some limits.
    fun withDefaults(): ReadersRules {
        // A fresh default instance supplies the replacement for each rejected value.
        val fallback = ReadersRules()
        // Most counts must be positive, but a few accept zero, such as free online libraries,
        // request words, recall seconds and banner turns. Day rewards accept zero. Promotions need
        // a headline or a message and a parseable end. A negative device book count, or a
        // non-positive size or hours, becomes null, which turns hasDeviceBookLimits off.
        return copy(
            freeOnlineLibraries = freeOnlineLibraries.takeIf { it >= 0 } ?: fallback.freeOnlineLibraries,
            freeDeviceLibraries = freeDeviceLibraries.takeIf { it > 0 } ?: fallback.freeDeviceLibraries,
            freeOwnThemes = (freeOwnThemes.takeIf { it > 0 } ?: fallback.freeOwnThemes).coerceAtMost(3),
            supporterOwnThemes = (supporterOwnThemes.takeIf { it > 0 } ?: fallback.supporterOwnThemes).coerceAtMost(3),
            freePictures = false,
            freeAds = false,
            freeDevices = freeDevices.takeIf { it > 0 } ?: fallback.freeDevices,
            supporterDevices = supporterDevices.takeIf { it > 0 } ?: fallback.supporterDevices,
            sharedBooks = sharedBooks.takeIf { it > 0 } ?: fallback.sharedBooks,
            fullList = fullList.takeIf { it > 0 } ?: fallback.fullList,
            // An empty list falls back to the default options
            loanDays = loanDays.takeIf { it.isNotEmpty() } ?: fallback.loanDays,
            largestDirectLoanMB = largestDirectLoanMB.takeIf { it > 0 } ?: fallback.largestDirectLoanMB,
            largestIconKB = largestIconKB.takeIf { it > 0 } ?: fallback.largestIconKB,
            requestWords = requestWords.takeIf { it >= 0 } ?: fallback.requestWords,
            recallSeconds = recallSeconds.takeIf { it >= 0 } ?: fallback.recallSeconds,
            reportMinutes = reportMinutes.takeIf { it > 0 } ?: fallback.reportMinutes,
            appSomeMinutes = appSomeMinutes.takeIf { it > 0 } ?: fallback.appSomeMinutes,
            appSomeDays = appSomeDays.takeIf { it >= 0.0 } ?: fallback.appSomeDays,
            appMostMinutes = appMostMinutes.takeIf { it > 0 } ?: fallback.appMostMinutes,
            appMostDays = appMostDays.takeIf { it >= 0.0 } ?: fallback.appMostDays,
            readSomeMinutes = readSomeMinutes.takeIf { it > 0 } ?: fallback.readSomeMinutes,
            readSomeDays = readSomeDays.takeIf { it >= 0.0 } ?: fallback.readSomeDays,
            readMostMinutes = readMostMinutes.takeIf { it > 0 } ?: fallback.readMostMinutes,
            readMostDays = readMostDays.takeIf { it >= 0.0 } ?: fallback.readMostDays,
            adminMinutes = adminMinutes.takeIf { it > 0 } ?: fallback.adminMinutes,
            adminDays = adminDays.takeIf { it >= 0.0 } ?: fallback.adminDays,
            activityOfflineDays = activityOfflineDays.takeIf { it > 0 } ?: fallback.activityOfflineDays,
            goalCovers = goalCovers.takeIf { it > 0 }?.coerceAtMost(100) ?: fallback.goalCovers,
            goalCoversPhone = goalCoversPhone.takeIf { it > 0 }?.coerceAtMost(100) ?: fallback.goalCoversPhone,
            adSupportTurns = adSupportTurns.takeIf { it >= 0 } ?: fallback.adSupportTurns,
            adSupportEvery = adSupportEvery.takeIf { it > 0 } ?: fallback.adSupportEvery,
            tipBannerTurns = tipBannerTurns.takeIf { it >= 0 } ?: fallback.tipBannerTurns,
            tipBannerEvery = tipBannerEvery.takeIf { it > 0 } ?: fallback.tipBannerEvery,
            rateBannerTurns = rateBannerTurns.takeIf { it >= 0 } ?: fallback.rateBannerTurns,
            rateBannerEvery = rateBannerEvery.takeIf { it > 0 } ?: fallback.rateBannerEvery,
            promotions = promotions.filter {
                (it.headline.isNotEmpty() || it.message.isNotEmpty()) && it.parsedEndsAt() != null
            },
            deviceBooks = deviceBooks?.takeIf { it >= 0 },
            deviceBooksMB = deviceBooksMB?.takeIf { it > 0 },
            deviceBookHours = deviceBookHours?.takeIf { it > 0 }
        )
    }
}
