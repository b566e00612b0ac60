/*
 * Shows whether this copy has a supporter's limits, and drives buying, monthly tips, code
 * redemption, verification and refunds through the controller's support object. Each call to the
 * service goes through the local ask helper. It sets a busy flag, launches the call on the
 * composition's scope and clears the flag when the call returns, and buttons gated on busy stay
 * disabled meanwhile. The screen keeps only typed text and which confirmation dialog is open;
 * prices, plans, payments, messages and verification steps are read from support on each
 * recomposition. Stopping a tip and refunding a payment both need a confirming AlertDialog first.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.DeviceMoveMessages
import com.garrelia.core.readers.MonthlyPlan
import com.garrelia.core.readers.PaymentFormatter
import com.garrelia.core.readers.StripePayment
import com.garrelia.core.readers.StripePrices
import com.garrelia.core.readers.VerificationMessages
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/**
 * The Support screen: whether this copy has a supporter's limits, paying for Supporter — Lifetime
 * or a monthly tip through the readers' service, and redeeming a code. Every answer is the
 * service's; nothing here unlocks anything by itself.
 */
@Composable
fun SupportScreen() {
    val controller = LocalAppState.current
    val navigation = LocalActions.current
    val support = controller.support
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    // The code is held as a MutableState object, not only through a delegate, so the same state
    // can be handed to PlanLoadJob while the field reads and writes it through code.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    var verificationCode by remember { mutableStateOf("") }
    var refundEmail by remember { mutableStateOf("") }
    var askingRefundLinks by remember { mutableStateOf(false) }
    // A non-null payment opens the refund confirmation for that payment; null closes it.
    var refunding by remember { mutableStateOf<StripePayment?>(null) }
    var stopEmail by remember { mutableStateOf("") }
    var askingStopLink by remember { mutableStateOf(false) }
    // A non-null plan opens the stop confirmation for that plan; null closes it.
    var stopping by remember { mutableStateOf<MonthlyPlan?>(null) }
    var busy by remember { mutableStateOf(false) }
    // One formatter is remembered and shared by every payment row and dialog.
    val paymentFormatter = remember { PaymentFormatter() }
    // The dashboard is loaded on first composition and again whenever the sign-in state flips.
    LaunchedEffect(controller.readersSession.isSignedIn) { support.loadDashboard() }
    // Runs one call to the service at a time.
    fun ask(block: suspend () -> Unit) {
        // busy is set before launching, so the buttons disable in the same recomposition as the
        // click.
        busy = true
        scope.launch {
            block()
            // busy goes back to false only after block returns, so it covers the whole suspended
            // call.
            busy = false
        }
    }
    // Runs one of the screen's jobs the same way.
    fun run(job: KxJob) = ask { job.runSuspend(scope) }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Support"))
        Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 680.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LockedAgainCard()
            PromotionCards()
            Text(
                if (support.isUnlocked) Localizer.localize("Thank you: this copy has a supporter's limits.")
                else Localizer.localize("Supporting the app opens every theme, your own dark looks and more libraries."),
                style = MaterialTheme.typography.bodyLarge,
            )
            support.unlockWords?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Asking the account again is offered only to a signed-in copy that is not yet
            // unlocked.
            if (controller.readersSession.isSignedIn && !support.isUnlocked) {
                TextButton(enabled = !busy, onClick = { run(PlanResetJob(support)) }) {
                    Text(Localizer.localize("Ask Again for the Account's Support"))
                }
            }
            support.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            settingsHeader(Localizer.localize("Supporter — Lifetime"))
            val prices = support.prices
            if (prices != null && prices.available) {
                // Cents are split into whole units and two padded digits: 1299 becomes "12.99" and
                // 505 becomes "5.05", followed by the uppercased currency.
                Text(Localizer.localize("%1\$@ %2\$@, once.", "%d.%02d".format(prices.lifetimeCents / 100, prices.lifetimeCents % 100), prices.currency.uppercase()))
            }
            OutlinedTextField(email, { email = it }, Modifier.width(420.dp), singleLine = true, label = SupportViewComposables.EmailLabel)
            // The email is trimmed before fetchCheckoutUrl, and a blank field disables the button.
            Button(enabled = !busy && email.isNotBlank(), onClick = { ask { support.fetchCheckoutUrl(email.trim()) } }) {
                Text(Localizer.localize("Support — Lifetime…"))
            }
            // The monthly section needs loaded prices with at least one preset, and a signed-in
            // account.
            if (prices != null && prices.monthlyPresets.isNotEmpty() && controller.readersSession.isSignedIn) {
                settingsHeader(Localizer.localize("A Monthly Tip"))
                for (plan in support.plans) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // When plan.renews is set, the renewal text is appended after " · ".
                        Text(Localizer.localize("$%1\$@ a month", plan.usd) + (plan.renews?.let { " · " + Localizer.localize("renews %1\$@", it) } ?: ""))
                        TextButton(enabled = !busy, onClick = { stopping = plan }, content = SupportViewComposables.StopButton)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A new tip has no subscription until the service starts one.
                    for (usd in prices.monthlyPresets) {
                        OutlinedButton(enabled = !busy, onClick = { run(PlanSaveJob(support, MonthlyPlan("", usd))) }) {
                            Text(Localizer.localize("$%1\$@ a month", usd))
                        }
                    }
                }
            }

            // A monthly tip paid without the account is stopped through a link mailed to the address paying it.
            if (!askingStopLink) {
                // The email field for the mailed stop link stays hidden until this button is
                // pressed.
                OutlinedButton(onClick = { askingStopLink = true }, content = SupportViewComposables.StopMonthlyTipButton)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(stopEmail, { stopEmail = it }, Modifier.width(300.dp), singleLine = true, label = SupportViewComposables.EmailLabelAlt)
                    // The address is passed as typed, without trimming.
                    OutlinedButton(enabled = !busy && stopEmail.isNotBlank(), onClick = { ask { support.mailStopLink(stopEmail) } }, content = SupportViewComposables.MailLinkButton)
                }
            }

            settingsHeader(Localizer.localize("Redeem a Code"))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(code, { code = it }, Modifier.width(300.dp), singleLine = true, label = SupportViewComposables.CodeLabel, placeholder = SupportViewComposables.CodePlaceholder)
                // The code is sent as typed to unlockWithCode for this copy.
                OutlinedButton(enabled = !busy && code.isNotBlank(), onClick = { ask { support.unlockWithCode(code) } }, content = SupportViewComposables.RedeemButton)
                if (controller.readersSession.isSignedIn) {
                    // Signed-in users can also redeem the code for the account, through
                    // PlanLoadJob, which is given the code's state.
                    OutlinedButton(enabled = !busy && code.isNotBlank(), onClick = { run(PlanLoadJob(support, codeState)) }) {
                        Text(Localizer.localize("Redeem for Your Account"))
                    }
                }
            }
            // A signed-in user sees the account message. Otherwise the monthly move count comes
            // from the loaded prices, or from a default StripePrices() while they are not loaded.
            settingsFooter(
                if (controller.readersSession.isSignedIn) VerificationMessages.boundToAccountMessage()
                else DeviceMoveMessages.unboundMoveNotice((prices ?: StripePrices()).codeMovesPerMonth),
            )
            // The verification panel appears only while support holds a step.
            support.verification?.let { step ->
                settingsFooter(VerificationMessages.sentToMessage(step.sentTo))
                settingsFooter(VerificationMessages.expiryMessage(step.expiresInMinutes))
                if (step.bindsToAccount) settingsFooter(VerificationMessages.boundToAccountMessage())
                // The clock ticks while the cool-down between two sendings runs.
                var now by remember { mutableStateOf(System.currentTimeMillis()) }
                // The effect restarts for each new step. It refreshes now once a second until the
                // remaining time reads zero, then refreshes once more so wait is recomputed with
                // the latest time.
                LaunchedEffect(step) {
                    do {
                        now = System.currentTimeMillis()
                        delay(1_000)
                    } while (step.remainingSeconds(now) > 0)
                    now = System.currentTimeMillis()
                }
                // While wait is above 0, Send Again is disabled and counts down the seconds.
                val wait = step.remainingSeconds(now)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(verificationCode, { verificationCode = it }, Modifier.width(300.dp), singleLine = true, label = SupportViewComposables.VerificationCodeLabel, placeholder = SupportViewComposables.SampleCodeText)
                    // Redeem is enabled once normalizeCode accepts the text, but the text as typed
                    // is what unlockWithTicket receives.
                    OutlinedButton(enabled = !busy && VerificationMessages.normalizeCode(verificationCode) != null, onClick = { ask { support.unlockWithTicket(verificationCode) } }, content = SupportViewComposables.RedeemButtonAlt)
                    TextButton(enabled = !busy && wait == 0, onClick = { ask { support.resendVerification() } }) {
                        Text(if (wait > 0) Localizer.localize("Send Again in %1\$@ s", wait) else Localizer.localize("Send Again"))
                    }
                }
            }

            settingsHeader(Localizer.localize("Your Payments"))
            settingsFooter(PaymentFormatter.refundPolicyText)
            // With no payments loaded the list is left out entirely; a loaded empty list shows "No
            // payments.".
            support.payments?.let { list ->
                if (list.payments.isEmpty()) Text(Localizer.localize("No payments."), color = MaterialTheme.colorScheme.onSurfaceVariant)
                for (payment in list.payments) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(paymentFormatter.planLabel(payment) + " · " + paymentFormatter.amountText(payment), style = MaterialTheme.typography.bodyLarge)
                            Text(paymentFormatter.summary(payment), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            Text(paymentFormatter.refundStatus(payment), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        // Only refundable payments get a Refund button, and it opens the
                        // confirmation, not the refund itself.
                        if (payment.refundable) OutlinedButton(enabled = !busy, onClick = { refunding = payment }, content = SupportViewComposables.RefundButton)
                    }
                }
                // The footer appears only when nextRefundNote returns text for this list.
                paymentFormatter.nextRefundNote(list)?.let { settingsFooter(it) }
            }
            support.pendingPayment?.let { pending ->
                Text(Localizer.localize("A payment begun on %1\$@ is not known to be finished.", paymentFormatter.formatDate(pending.begunAt)))
                // followPayment is asked about the pending payment at once, with 0 as its
                // argument.
                OutlinedButton(enabled = !busy, onClick = { ask { support.followPayment(0) } }) {
                    Text(Localizer.localize("Ask About It Now"))
                }
            }
            // Payments made without an account are refunded through a link mailed to their address.
            if (!askingRefundLinks) {
                // The email field for mailed refund links stays hidden until this button is
                // pressed.
                OutlinedButton(onClick = { askingRefundLinks = true }, content = SupportViewComposables.RefundPaymentButton)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(refundEmail, { refundEmail = it }, Modifier.width(300.dp), singleLine = true, label = SupportViewComposables.EmailLabelSecond)
                    OutlinedButton(enabled = !busy && refundEmail.isNotBlank(), onClick = { ask { support.mailRefundLinks(refundEmail) } }, content = SupportViewComposables.MailLinkButtonAlt)
                }
            }
            if (!controller.readersSession.isSignedIn) {
                settingsFooter(Localizer.localize("Signed in to a readers account, a code or a payment can be kept for all your devices."))
                // Signing in happens on the Friends screen, which this button opens.
                OutlinedButton(onClick = { navigation.openScreen(AppAction.Friends) }, content = SupportViewComposables.SignInButton)
            }
        }
    }
    // Confirming clears stopping before asking, so the dialog closes at once while the captured
    // plan is still sent to stopMonthlyPlan.
    stopping?.let { plan ->
        AlertDialog(
            onDismissRequest = { stopping = null },
            title = SupportViewComposables.MonthlyTipTitle,
            text = SupportViewComposables.StoppedNowNote,
            confirmButton = { TextButton(onClick = { stopping = null; ask { support.stopMonthlyPlan(plan) } }, content = SupportViewComposables.StopButtonAlt) },
            dismissButton = { TextButton(onClick = { stopping = null }, content = SupportViewComposables.KeepItGoingButton) },
        )
    }
    // Confirming clears refunding first, and the payment captured by let is the one passed to
    // refundPayment.
    refunding?.let { payment ->
        AlertDialog(
            onDismissRequest = { refunding = null },
            title = { Text(paymentFormatter.refundPrompt(payment)) },
            text = { Text(paymentFormatter.refundDescription(payment)) },
            confirmButton = {
                TextButton(onClick = { refunding = null; ask { support.refundPayment(payment) } }, content = SupportViewComposables.RefundErrorButton)
            },
            dismissButton = { TextButton(onClick = { refunding = null }, content = SupportViewComposables.KeepItButton) },
        )
    }
}
