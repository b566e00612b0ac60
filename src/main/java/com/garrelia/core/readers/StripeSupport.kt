package com.garrelia.core.readers

import kotlinx.coroutines.delay
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Stripe support endpoints and the Calibre Reader code endpoints, built on the
 * project API client.
 */
class StripeSupport internal constructor(private val client: ReadersApi2) {

    // === Stripe — support + unlock codes ================================

    suspend fun fetchPrices(): StripePrices = request("GET", "v1/stripe/prices", null, StripePrices.serializer())

    suspend fun startCheckout(
        supportType: SupportType,
        usd: Int? = null,
        email: String? = null,
        checkoutKind: CheckoutKind = CheckoutKind.fromValue(),
        apiVersion: String? = null,
    ): StripeStart {
        val body = buildJsonObject {
            put("kind", supportType.apiValue)
            put("mode", checkoutKind.value)
            // A Lifetime checkout never sends an amount, even when usd is given.
            if (supportType != SupportType.Lifetime && usd != null) put("usd", usd)
            // An email that is blank after trimming is left out rather than sent empty.
            if (email != null) email.trim().takeIf { it.isNotEmpty() }?.let { put("email", it) }
            if (apiVersion != null) put("apiVersion", apiVersion)
        }
        return request("POST", "v1/stripe/start", body, StripeStart.serializer())
    }

    suspend fun fetchSessionStatus(sessionId: String): StripeSessionStatus {
        return request("GET", "v1/stripe/session/$sessionId", null, StripeSessionStatus.serializer())
    }

    /**
     * Poll the session status until it is finished or the timeout is reached. [wait] is the
     * sleep between polls and [onUpdate] receives every fetched status. Both are injected so
     * it is testable off-device.
     *
     * A server error (5xx, or no status at all) mid-poll is only re-asked. Any other rejection
     * of the request is thrown, since re-asking cannot help.
     *
     * @throws CancellationException when the job is cancelled; it is not swallowed, so the
     * poll unwinds immediately instead of hanging to the deadline.
     */
    suspend fun pollSessionStatus(
        sessionId: String,
        intervalMs: Long = 3_000L,
        timeoutMs: Long = 30 * 60_000L,
        wait: suspend (Long) -> Unit = { delay(it) },
        onUpdate: (StripeSessionStatus) -> Unit = {},
    ): StripeSessionStatus? {
        var waited = 0L
        var status: StripeSessionStatus? = null
        while (true) {
            status = try {
                fetchSessionStatus(sessionId).also { onUpdate(it) }
            } catch (e: ApiException) {
                // Only status 0 (no status at all) and 5xx are re-asked; any 4xx or other
                // non-server rejection ends the poll by throwing.
                if (e.status != 0 && e.status < 500) throw e
                // Keeps the last good status, so a transient failure never erases an earlier
                // answer; it stays null if no fetch has succeeded yet.
                status // a transient server error is not an answer — keep asking
            }
            // The timeout counts only the time passed to wait, not the fetch time. With the
            // defaults, the loop breaks once waited reaches 1,800,000 ms: 600 waits and 601
            // fetches. The result is null if every fetch failed transiently.
            if (status?.isFinished == true || waited >= timeoutMs) break
            wait(intervalMs)
            waited += intervalMs
        }
        return status
    }

    /**
     * Redeem a Calibre Reader code. When the server answers `verify`, it wants a verification
     * code first and [RedeemResult.NeedsVerification] is returned; `unlocked` is an unlock.
     * Anything else, or an answer that can't be read, is [RedeemResult.Refused].
     */
    suspend fun redeemCode(
        code: String,
        device: String?,
        verification: String?,
    ): RedeemResult {
        val body = try {
            client.request(
                "POST", "v1/codes/cr/redeem", buildJsonObject {
                    put("code", code)
                    // A null device is still sent, as a JSON null. A null verification, by
                    // contrast, leaves its key out.
                    put("device", device)
                    // Always sent, so the server may answer "verify" instead of refusing outright.
                    put("canVerify", true)
                    if (verification != null) put("verification", verification)
                },
            )
        } catch (e: ApiException) {
            return RedeemResult.Refused(e)
        }
        // Uses status 200 because the call itself succeeded; only the body could not be used.
        val refusal = ApiException(200, "unreadable", "The Calibre Reader server's answer could not be read.")
        val result = try {
            val obj = body as? JsonObject
            // A missing or non-primitive status gives a null kind, which falls to the else branch
            // and is refused.
            val kind = when (obj?.get("status")) {
                is JsonPrimitive -> (obj["status"] as JsonPrimitive).content
                else -> null
            }
            when (kind) {
                "verify" -> {
                    val asked = ReadersClient.json.decodeFromJsonElement(VerificationAsked.serializer(), body)
                    RedeemResult.NeedsVerification(
                        code = code,
                        sentTo = asked.sentTo,
                        expiresInMinutes = asked.expiresInMinutes,
                        bindsToAccount = asked.bindsToAccount,
                        sent = asked.sent,
                        message = asked.message,
                    )
                }
                else -> {
                    // This decode runs for every kind but "verify", so a body that fails to decode
                    // is refused even when its kind was not "unlocked".
                    val redeemed = ReadersClient.json.decodeFromJsonElement(CodeRedeemed.serializer(), body)
                    // An unlock needs an account or a token to claim it with.
                    val claimable = redeemed.account || !redeemed.token.isNullOrBlank()
                    // An "unlocked" answer with neither an account nor a non-blank token is still
                    // refused, since nothing could claim it.
                    if (kind == "unlocked" && claimable) RedeemResult.Unlocked(redeemed)
                    else RedeemResult.Refused(refusal)
                }
            }
        } catch (_: Throwable) {
            RedeemResult.Refused(refusal)
        }
        return result
    }

    /** Claim the unlock for [device] by its token. */
    suspend fun claimCode(token: String, device: String?) {
        client.request(
            "POST", "v1/codes/cr/claim", buildJsonObject {
                put("token", token)
                put("device", device)
            },
        )
    }

    /** `POST /v1/codes/cr/check` — one device's own unlock, asked by its token. */
    suspend fun checkDeviceUnlock(handle: String): DeviceUnlockCheck =
        request("POST", "v1/codes/cr/check", buildJsonObject { put("token", handle) }, DeviceUnlockCheck.serializer())

    /** The Calibre Reader codes on file. */
    suspend fun fetchGarreLiaCodes(): GarreLiaCodes =
        request("GET", "v1/me/codes/cr", null, GarreLiaCodes.serializer())

    // === Monthly access =========================================

    /** The monthly plans on file. */
    suspend fun fetchMonthlyPlans(): List<MonthlyPlan> {
        return request("GET", "v1/stripe/monthly", null, Plans.serializer()).plans
    }

    /** Stop a monthly plan and get the plans left standing. */
    suspend fun stopMonthlyPlan(subscription: String?): List<MonthlyPlan> {
        return request("POST", "v1/stripe/monthly/stop", buildJsonObject {
            // With no subscription, the body is an empty object.
            if (subscription != null) put("subscription", subscription)
        }, Plans.serializer()).plans
    }

    /** Ask the server to mail a link for the monthly plan to [email]; returns the server's message. */
    suspend fun sendMonthlyLink(email: String): String {
        return request("POST", "v1/stripe/monthly/link", buildJsonObject {
            put("email", email.trim())
        }, LinkMailed.serializer()).message
    }

    // === Refunds ================================================

    /** The payments as the server lists them. */
    suspend fun fetchPayments(): StripePayments {
        return request("GET", "v1/stripe/payments", null, StripePayments.serializer())
    }

    /**
     * Refund one payment, in full. A refusal by the server, or an answer that can't be read,
     * comes back as [RefundResult.Refused].
     */
    suspend fun refundPayment(ref: String): RefundResult {
        val body = try {
            client.request(
                "POST", "v1/stripe/refund", buildJsonObject {
                    put("ref", ref)
                },
            )
        } catch (e: ApiException) {
            return RefundResult.Refused(e)
        }
        val refusal = ApiException(200, "unreadable", "The Calibre Reader server's answer could not be read.")
        val sent = runCatching { ReadersClient.json.decodeFromJsonElement(PaymentRefunded.serializer(), body) }
            .getOrNull() ?: return RefundResult.Refused(refusal)
        // Any status other than "refunded" is refused, including the empty default when the field
        // is missing.
        if (sent.status != "refunded") return RefundResult.Refused(refusal)
        // An unreadable user does not undo the refund.
        val user = sent.user?.let {
            // A user object that fails to decode becomes null, and the refund is still reported.
            runCatching { ReadersClient.json.decodeFromJsonElement(ReadersUser.serializer(), it) }.getOrNull()
        }
        return RefundResult.Refunded(sent.refundedAt, user)
    }

    /** Ask the server to mail a refund link to [email]; returns the server's message. */
    suspend fun sendRefundLink(email: String): String {
        return request("POST", "v1/stripe/refund/link", buildJsonObject {
            put("email", email.trim())
        }, LinkMailed.serializer()).message
    }

    // === Helpers ===========================

    /** Sends the request and decodes the answer; an answer that can't be decoded is an [ApiException]. */
    private suspend fun <T> request(
        method: String, path: String, body: JsonObject?,
        deserializer: KSerializer<T>,
    ): T {
        val element = client.request(method, path, body)
        return try {
            ReadersClient.json.decodeFromJsonElement(deserializer, element)
        } catch (_: Throwable) {
            // Decoding failures take the same 200 "unreadable" shape that redeemCode and
            // refundPayment use.
            throw ApiException(200, "unreadable", "The Calibre Reader server's answer could not be read.")
        }
    }

    // === Answer bodies ===
    @Serializable private data class Plans(val plans: List<MonthlyPlan> = emptyList())

    /**
     * The defaults let an answer without a message decode, returning an empty string.
     */
    @Serializable private data class LinkMailed(val status: String = "ok", val message: String = "")

    /** `POST /v1/stripe/refund`'s answer. */
    @Serializable
    private data class PaymentRefunded(
        val status: String = "",
        val refundedAt: String? = null,
        val user: JsonObject? = null,
    )
}
