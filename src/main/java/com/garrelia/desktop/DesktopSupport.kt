package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.DeviceUnlockVerifier
import com.garrelia.core.readers.GarreLiaCodes
import com.garrelia.core.readers.MonthlyPlan
import com.garrelia.core.readers.OwnSupport
import com.garrelia.core.readers.ReadersApi2
import com.garrelia.core.readers.ReadersPromotion
import com.garrelia.core.readers.ReadersRules
import com.garrelia.core.readers.RedeemResult
import com.garrelia.core.readers.StripePrices
import com.garrelia.core.readers.StripeSupport
import com.garrelia.core.readers.SupportType
import com.garrelia.core.readers.SupportUtils
import com.garrelia.core.support.AdAction
import com.garrelia.core.support.AdCounters
import com.garrelia.core.support.AdPrompts
import com.garrelia.core.support.LockNotice
import com.garrelia.core.support.PromotionFilter
import com.garrelia.core.support.buildNotice
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Supporting the app, as the window shows it: whether this copy has a supporter's limits, the
 * notice of a lock on the account's support, the promotions, the card on Home, and the calls of
 * the Support screen (the account's support and codes, redeeming a code, checkout and monthly
 * tips). Every answer comes from the readers' service; nothing here unlocks anything by itself.
 */
class DesktopSupport(private val app: LibraryController) {
    private val api: ReadersApi2 get() = ReadersApi2.create(app.readersClient())
    private val stripe: StripeSupport get() = StripeSupport(api)

    /**
     * Whether this copy has a supporter's limits: the readers' session grants them only for an
     * account or computer unlock its verifier accepts, or while a lock still keeps them open.
     */
    val isUnlocked: Boolean get() = app.featureLimits.customizesAllThemes

    // region The lock notice

    /** Whether the lock notice's card was closed in this run. */
    private var noticeClosed by mutableStateOf(false)

    /** The notice of a lock on the account's support, or null when there is no lock. */
    val offer: LockNotice?
        get() {
            val lock = app.readersSession.user?.support?.let(SupportUtils::toSupportLock) ?: return null
            val cents = prices?.unlockCents ?: StripePrices().unlockCents
            val amount = if (cents % 100 == 0) "${cents / 100}" else "%d.%02d".format(cents / 100, cents % 100)
            val dates = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault())
            return buildNotice(lock, false, Instant.now(), amount) { dates.format(it) }
        }

    /** Whether the lock notice's card is closed. */
    fun isBusy(): Boolean = noticeClosed

    fun setBusy(closed: Boolean) {
        noticeClosed = closed
    }

    // endregion

    // region Promotions and the card on Home

    /** The ids of the promotions closed or taken up, kept between runs. */
    var planIds: Set<Int> by mutableStateOf(
        runCatching { Json.decodeFromString(idsSerializer, app.readPreference(PROMOTIONS_KEY)) }.getOrDefault(emptySet()),
    )
        private set

    /** The promotions of the service's rules not closed yet. */
    val availablePromotions: List<ReadersPromotion>
        get() = PromotionFilter.availablePromotions(ReadersRules.current, planIds, Instant.now())

    /** Closes the promotion with [promotionId] for good. */
    fun setRedeemMessage(promotionId: Int) {
        planIds = PromotionFilter.intersectPromotionIds(promotionId, planIds, ReadersRules.current)
        app.writePreference(PROMOTIONS_KEY, Json.encodeToString(idsSerializer, planIds))
    }

    /**
     * Counts one showing of Home and picks what its card offers: support while this copy has the
     * free limits and the rules allow it, a tip once it has a supporter's.
     */
    fun pickAdStatus(): AdAction {
        val rules = ReadersRules.current
        val counters = runCatching { Json.decodeFromString(AdCounters.serializer(), app.readPreference(COUNTERS_KEY)) }
            .getOrDefault(AdCounters())
        val locked = app.featureLimits.closesBeyondLimits
        val (action, next) = AdPrompts.decide(
            counters, rules,
            rateEvent = false,
            adEvent = AdPrompts.canShowAd(rules, isUnlocked, locked),
            tipEvent = isUnlocked,
        )
        app.writePreference(COUNTERS_KEY, Json.encodeToString(AdCounters.serializer(), next))
        return action
    }

    // endregion

    // region The Support screen

    /** The account's own support as the service last told it; null before it was asked or signed out. */
    var ownSupport: OwnSupport? by mutableStateOf(null)
        private set

    /** The account's codes: the gift codes it earned and how far its tips are toward the next. */
    var codes: GarreLiaCodes? by mutableStateOf(null)
        private set

    /** The monthly tips on file for the account. */
    var plans: List<MonthlyPlan> by mutableStateOf(emptyList())
        private set

    /** The prices the service offers; null before they were asked. */
    var prices: StripePrices? by mutableStateOf(null)
        private set

    /** The last answer or refusal to show on the Support screen. */
    var message: String? by mutableStateOf(null)

    /** A code that waits for the verification code the service mailed. */
    var verification: RedeemResult.NeedsVerification? by mutableStateOf(null)
        private set

    /** Asks the service for the prices and, when signed in, the account's support, codes and monthly tips. */
    suspend fun loadDashboard() {
        runCatching { stripe.fetchPrices() }.onSuccess { prices = it }
        if (!app.readersSession.isSignedIn) return
        runCatching {
            ownSupport = SupportUtils.fetchOwnSupport(api)
            codes = stripe.fetchGarreLiaCodes()
            plans = stripe.fetchMonthlyPlans()
        }.onFailure { message = it.message }
    }

    /** Asks the service again for the account's own support, which holds its unlock. */
    suspend fun refreshUnlockTicket() {
        if (!app.readersSession.isSignedIn) return
        runCatching { SupportUtils.fetchOwnSupport(api) }
            .onSuccess { ownSupport = it }
            .onFailure { message = it.message }
    }

    /** Redeems [code] for this computer. */
    suspend fun unlockWithCode(code: String): RedeemResult = redeem(code.trim(), thisDevice(), null)

    /** Redeems a gift code for the signed-in account rather than for this computer. */
    suspend fun redeemGiftCode(code: String): RedeemResult = redeem(code.trim(), null, null)

    /** Sends the verification code the service mailed for the code that waits for it. */
    suspend fun unlockWithTicket(verificationCode: String): RedeemResult {
        val waiting = verification ?: return RedeemResult.Refused(
            ApiException(400, "no_code", Localizer.localize("Enter the code first.")),
        )
        return redeem(waiting.code, if (waiting.bindsToAccount) null else thisDevice(), verificationCode.trim())
    }

    /** Starts paying for Supporter — Lifetime; the payment page opens in the browser, with [email] for the receipt. */
    suspend fun fetchCheckoutUrl(email: String): String? = checkout(SupportType.Lifetime, null, email)

    /** Starts a monthly tip of [plan]'s amount; the payment page opens in the browser. */
    suspend fun purchasePlan(plan: MonthlyPlan): String? = checkout(SupportType.Monthly, plan.usd, null)

    private suspend fun checkout(type: SupportType, usd: Int?, email: String?): String? {
        val start = runCatching { stripe.startCheckout(type, usd, email) }
            .onFailure { message = it.message }
            .getOrNull() ?: return null
        val url = start.url ?: return null
        openInBrowser(url)
        return url
    }

    private suspend fun redeem(code: String, device: String?, verificationCode: String?): RedeemResult {
        val result = stripe.redeemCode(code, device, verificationCode)
        when (result) {
            is RedeemResult.NeedsVerification -> {
                verification = result
                message = result.message
                    ?: Localizer.localize("A code to confirm it was mailed to %1\$@.", result.sentTo)
            }
            is RedeemResult.Refused -> message = result.errorMessage
            is RedeemResult.Unlocked -> {
                verification = null
                message = null
                // The unlock is the service's: the account's support is read back from it.
                refreshUnlockTicket()
            }
        }
        return result
    }

    /** This computer as codes are bound to it. */
    private fun thisDevice(): String = DeviceUnlockVerifier.deviceHash(app.readersSession.deviceKey)

    // endregion

    private companion object {
        const val PROMOTIONS_KEY = "support.closedPromotions"
        const val COUNTERS_KEY = "support.adCounters"
        val idsSerializer = SetSerializer(Int.serializer())
    }
}
