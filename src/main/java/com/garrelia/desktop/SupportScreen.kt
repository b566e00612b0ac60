package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import kotlinx.coroutines.launch
import androidx.compose.material3.Text as TextLabel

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
    var code by remember { mutableStateOf("") }
    var verificationCode by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    LaunchedEffect(controller.readersSession.isSignedIn) { support.loadDashboard() }
    // Runs one call to the service at a time.
    fun ask(block: suspend () -> Unit) {
        busy = true
        scope.launch {
            block()
            busy = false
        }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Support"))
        Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 680.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LockedAgainCard()
            PromotionCards()
            TextLabel(
                if (support.isUnlocked) Localizer.localize("Thank you: this copy has a supporter's limits.")
                else Localizer.localize("Supporting the app opens every theme, your own dark looks and more libraries."),
                style = MaterialTheme.typography.bodyLarge,
            )
            support.message?.let { TextLabel(it, color = MaterialTheme.colorScheme.error) }

            settingsHeader(Localizer.localize("Supporter — Lifetime"))
            val prices = support.prices
            if (prices != null && prices.available) {
                TextLabel(Localizer.localize("%1\$@ %2\$@, once.", "%d.%02d".format(prices.lifetimeCents / 100, prices.lifetimeCents % 100), prices.currency.uppercase()))
            }
            OutlinedTextField(email, { email = it }, Modifier.width(420.dp), singleLine = true, label = SupportViewComposables.EmailLabel)
            Button(enabled = !busy && email.isNotBlank(), onClick = { ask { support.fetchCheckoutUrl(email.trim()) } }) {
                TextLabel(Localizer.localize("Support — Lifetime…"))
            }
            if (prices != null && prices.monthlyPresets.isNotEmpty() && controller.readersSession.isSignedIn) {
                settingsHeader(Localizer.localize("A Monthly Tip"))
                for (plan in support.plans) {
                    TextLabel(Localizer.localize("$%1\$@ a month", plan.usd) + (plan.renews?.let { " · " + Localizer.localize("renews %1\$@", it) } ?: ""))
                }
            }

            settingsHeader(Localizer.localize("Redeem a Code"))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(code, { code = it }, Modifier.width(300.dp), singleLine = true, label = SupportViewComposables.CodeLabel, placeholder = SupportViewComposables.CodePlaceholder)
                OutlinedButton(enabled = !busy && code.isNotBlank(), onClick = { ask { support.unlockWithCode(code) } }, content = SupportViewComposables.RedeemButton)
            }
            if (support.verification != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(verificationCode, { verificationCode = it }, Modifier.width(300.dp), singleLine = true, label = SupportViewComposables.VerificationCodeLabel)
                    OutlinedButton(enabled = !busy && verificationCode.isNotBlank(), onClick = { ask { support.unlockWithTicket(verificationCode) } }, content = SupportViewComposables.RedeemButtonAlt)
                }
            }
            if (!controller.readersSession.isSignedIn) {
                settingsFooter(Localizer.localize("Signed in to a readers account, a code or a payment can be kept for all your devices."))
                OutlinedButton(onClick = { navigation.openScreen(AppAction.Friends) }, content = SupportViewComposables.SignInButton)
            }
        }
    }
}
