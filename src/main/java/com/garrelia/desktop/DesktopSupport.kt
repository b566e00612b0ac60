package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.DeviceMoveMessages
import com.garrelia.core.readers.DeviceUnlock
import com.garrelia.core.readers.DeviceUnlockVerifier
import com.garrelia.core.readers.GarreLiaCodes
import com.garrelia.core.readers.LicenseKeyFormatter
import com.garrelia.core.readers.MonthlyPlan
import com.garrelia.core.readers.OwnSupport
import com.garrelia.core.readers.PaymentFormatter
import com.garrelia.core.readers.PendingPayment
import com.garrelia.core.readers.ReadersApi2
import com.garrelia.core.readers.ReadersPromotion
import com.garrelia.core.readers.ReadersRules
import com.garrelia.core.readers.RedeemResult
import com.garrelia.core.readers.RefundResult
import com.garrelia.core.readers.StripePayment
import com.garrelia.core.readers.StripePayments
import com.garrelia.core.readers.StripePrices
import com.garrelia.core.readers.StripeSupport
import com.garrelia.core.readers.SupportGate
import com.garrelia.core.readers.SupportSource
import com.garrelia.core.readers.SupportType
import com.garrelia.core.readers.SupportUtils
import com.garrelia.core.readers.UnlockMessages
import com.garrelia.core.readers.VerificationMessages
import com.garrelia.core.readers.VerificationStep
import com.garrelia.core.readers.checkRefundEmail
import com.garrelia.core.support.AdAction
import com.garrelia.core.support.AdCounters
import com.garrelia.core.support.AdPrompts
import com.garrelia.core.support.LockNotice
import com.garrelia.core.support.PromotionFilter
import com.garrelia.core.support.SupportKeeping
import com.garrelia.core.support.buildNotice
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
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

    /** The lock kept on this computer, set when a code unlock that was in force is revoked. */
    private val keeping: SupportKeeping get() = app.readersSession.supportKeeping

    /**
     * The notice of a lock on the account's support, else of the lock kept on this computer; null
     * when there is no lock.
     */
    val offer: LockNotice?
        get() {
            val lock = app.readersSession.user?.support?.let(SupportUtils::toSupportLock) ?: keeping.lock ?: return null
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
    internal var verification: VerificationStep? by mutableStateOf(null)
        private set

    /** The account's payments as the service lists them; null before they were asked or signed out. */
    var payments: StripePayments? by mutableStateOf(null)
        private set

    /** A payment begun in the browser and not known to be finished, kept between runs. */
    var pendingPayment: PendingPayment? by mutableStateOf(
        runCatching { Json.decodeFromString(PendingPayment.serializer(), app.readPreference(PENDING_KEY)) }.getOrNull(),
    )
        private set

    /** Asks the service for the prices and, when signed in, the account's support, codes and monthly tips. */
    suspend fun loadDashboard() {
        runCatching { stripe.fetchPrices() }.onSuccess { prices = it }
        checkDeviceUnlock()
        // A payment begun in an earlier run is asked about once its own follow-up has ended.
        pendingPayment?.takeIf { runCatching { Instant.now() >= Instant.parse(it.askAfter) }.getOrDefault(true) }?.let { followPayment(0) }
        if (!app.readersSession.isSignedIn) return
        runCatching {
            ownSupport = SupportUtils.fetchOwnSupport(api)
            codes = stripe.fetchGarreLiaCodes()
            plans = stripe.fetchMonthlyPlans()
            payments = stripe.fetchPayments()
        }.onFailure { message = it.message }
    }

    /** Asks the service again for the account's own support, which holds its unlock. */
    suspend fun refreshUnlockTicket() {
        if (!app.readersSession.isSignedIn) return
        runCatching { SupportUtils.fetchOwnSupport(api) }
            .onSuccess { support ->
                ownSupport = support
                // The session's account takes the support read back, which its limits are checked by.
                val user = app.readersSession.user
                if (support != null && user != null) app.readersSession.user = user.copy(support = support)
            }
            .onFailure { message = it.message }
    }

    /** Redeems [code], read as "CR-XXXX-XXXX-XXXX" however it was typed, for this computer. */
    suspend fun unlockWithCode(code: String): RedeemResult = redeem(LicenseKeyFormatter.normalize(code) ?: code.trim(), thisDevice(), null)

    /** Redeems a gift code for the signed-in account rather than for this computer. */
    suspend fun redeemGiftCode(code: String): RedeemResult = redeem(LicenseKeyFormatter.normalize(code) ?: code.trim(), null, null)

    /** Sends the verification code the service mailed for the code that waits for it. */
    suspend fun unlockWithTicket(verificationCode: String): RedeemResult {
        val waiting = verification ?: return RedeemResult.Refused(
            ApiException(400, "no_code", Localizer.localize("Enter the code first.")),
        )
        return redeem(waiting.code, if (waiting.bindsToAccount) null else thisDevice(), VerificationMessages.normalizeCode(verificationCode) ?: verificationCode.trim())
    }

    /** Asks the service to mail the verification code again for the code that waits for it. */
    suspend fun resendVerification() {
        val waiting = verification ?: return
        redeem(waiting.code, if (waiting.bindsToAccount) null else thisDevice(), null)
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
        // Kept so that the payment is asked about after the page is left, in this run or a later one.
        val now = Instant.now()
        keepPending(PendingPayment(start.resolveSessionId, now.plusMillis(FOLLOW_MILLIS).toString(), type.apiValue, usd ?: 0, email, now.toString()))
        openInBrowser(url)
        app.scope.launch { followPayment(FOLLOW_MILLIS) }
        return url
    }

    /**
     * Asks the service about the payment begun in the browser until it is finished or [timeoutMs]
     * has passed; a paid one reads the account's support back.
     */
    suspend fun followPayment(timeoutMs: Long) {
        val waiting = pendingPayment ?: return
        val status = try {
            stripe.pollSessionStatus(waiting.startId, timeoutMs = timeoutMs)
        } catch (e: ApiException) {
            // Re-asking cannot help with a refusal: the payment is not followed any more.
            keepPending(null)
            message = e.message
            return
        }
        if (status?.isFinished != true) return
        keepPending(null)
        message = if (status.isPaid) Localizer.localize("Thank you: the payment went through.")
        else Localizer.localize("The payment was not made; nothing was taken.")
        if (status.isPaid) refreshUnlockTicket()
    }

    private fun keepPending(pending: PendingPayment?) {
        pendingPayment = pending
        app.writePreference(PENDING_KEY, pending?.let { Json.encodeToString(PendingPayment.serializer(), it) }.orEmpty())
    }

    /** Refunds [payment] in full; the answer is said on the Support screen. */
    suspend fun refundPayment(payment: StripePayment) {
        val formatter = PaymentFormatter()
        message = when (val result = stripe.refundPayment(payment.ref)) {
            is RefundResult.Refunded -> {
                // The account as it is after the refund: what it gave back is taken back here too.
                result.user?.let { app.readersSession.user = it }
                formatter.refundedMessage(payment)
            }
            is RefundResult.Refused -> formatter.nonRefundableMessage(result)
        }
        runCatching { payments = stripe.fetchPayments() }
    }

    /** Asks for refund links to be mailed for the payments made with [email] without an account. */
    suspend fun mailRefundLinks(email: String) {
        message = checkRefundEmail(stripe, email).words
    }

    /** Stops the monthly tip [plan]; the plans left standing are kept. */
    suspend fun stopMonthlyPlan(plan: MonthlyPlan) {
        runCatching { stripe.stopMonthlyPlan(plan.subscription) }
            .onSuccess { plans = it; message = Localizer.localize("Your monthly tip has stopped.") }
            .onFailure { message = it.message }
    }

    /** Asks for a link to stop the monthly tip paid with [email] to be mailed to it. */
    suspend fun mailStopLink(email: String) {
        message = SupportUtils.sendStopLink(stripe, email).words
    }

    private suspend fun redeem(code: String, device: String?, verificationCode: String?): RedeemResult {
        val result = stripe.redeemCode(code, device, verificationCode)
        when (result) {
            is RedeemResult.NeedsVerification -> {
                val now = System.currentTimeMillis()
                val waiting = verification?.takeIf { it.code == result.code }
                // The step's own words say where the first code went; a second answer says what
                // happened to the request again.
                message = waiting?.let { VerificationMessages.needsVerificationMessage(result) }
                verification = waiting?.updateFrom(result, now) ?: VerificationStep.fromResponse(result, now)
            }
            is RedeemResult.Refused -> message = VerificationMessages.refusalMessage(result)
            is RedeemResult.Unlocked -> {
                verification = null
                message = if (result.isBound) VerificationMessages.alreadyBoundMessage() else null
                // A code redeemed for this computer is kept here; the verifier checks its signed word.
                if (device != null && !result.isBound) result.redeemed.token?.let { token ->
                    app.readersSession.unlockStore.setUnlock(
                        DeviceUnlock(token, result.code, redeemedAt = Instant.now().toString(), attestation = result.redeemed.attestation),
                    )
                }
                keeping.clearStaleLock()
                // The unlock is the service's: the account's support is read back from it.
                refreshUnlockTicket()
            }
        }
        return result
    }

    /** This computer as codes are bound to it. */
    private fun thisDevice(): String = DeviceUnlockVerifier.deviceHash(app.readersSession.deviceKey)

    // endregion

    // region This computer's code unlock

    /**
     * Asks the service about this computer's code unlock and keeps its answer. A code unlock that
     * was in force and is revoked now leaves a lock kept on this computer.
     */
    suspend fun checkDeviceUnlock() {
        val store = app.readersSession.unlockStore
        val before = store.getUnlock() ?: return
        val check = runCatching { stripe.checkDeviceUnlock(before.token) }.getOrNull() ?: return
        val now = Instant.now()
        val after = before.copy(
            token = check.token ?: before.token,
            claimed = check.claimed,
            // An answer that does not hold the unlock valid ends it, moved or claimed or not.
            revoked = check.revoked || (!check.valid && !check.claimed && !check.isMoved),
            moved = check.isMoved,
            attestation = check.attestation ?: before.attestation,
            // Only a valid answer counts as hearing from the service, from which the offline grace runs.
            heardAt = if (check.valid) now.toString() else before.heardAt,
        )
        // Only an unlock the verifier accepted was in force, so only its revocation keeps a lock.
        keeping.acquireLock(before.takeIf { DeviceUnlockVerifier.isDeviceUnlocked(it, thisDevice(), now) }, after, now)
        store.setUnlock(after)
    }

    /**
     * Why this computer's code unlock stopped, or that it needs the internet once to stay; null
     * while the account's support counts, or without a code unlock.
     */
    val unlockWords: String?
        get() {
            val unlock = app.readersSession.unlockStore.getUnlock() ?: return null
            val accountKnown = SupportGate.resolveSupported(ownSupport ?: app.readersSession.user?.support, null)
            return when (SupportGate.resolveSource(accountKnown, unlock)) {
                SupportSource.Account -> null
                SupportSource.Device -> UnlockMessages.getUnlockMessage(true).takeIf {
                    unlock.attestation == null || !DeviceUnlockVerifier.isDeviceUnlocked(unlock, thisDevice(), Instant.now())
                }
                SupportSource.None, SupportSource.Unknown -> when {
                    unlock.moved -> DeviceMoveMessages.deviceMoveMessage((prices ?: StripePrices()).codeMovesPerMonth, true)
                    unlock.claimed || unlock.boundElsewhere -> VerificationMessages.redeemedOnOtherDeviceMessage(true)
                    // A revoked unlock is told by the lock notice.
                    else -> null
                }
            }
        }

    // endregion

    private companion object {
        const val PROMOTIONS_KEY = "support.closedPromotions"
        const val COUNTERS_KEY = "support.adCounters"
        const val PENDING_KEY = "support.pendingPayment"

        /** How long a payment begun in the browser is followed in the run that began it. */
        const val FOLLOW_MILLIS = 30 * 60_000L
        val idsSerializer = SetSerializer(Int.serializer())
    }
}
