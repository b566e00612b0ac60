/*
 * Builds the edit-profile screen as a full-size column with a localized top bar above a box. The
 * box shows the account tab when the current readers session is signed in, and the sign-in view
 * otherwise. The small helpers around it turn region codes into country names, render badge and
 * password-field text, close a dialog flag, and set accessibility descriptions on semantics
 * receivers.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.PasswordValidator
import com.garrelia.core.readers.ReadersActivity
import com.garrelia.core.readers.ReadersSupport
import com.garrelia.core.readers.SupporterTexts
import java.util.Locale
import androidx.compose.material3.Text

private val accentColor = Color(0xFFFF9500)

private val accentColor2 = Color(0xFF5856D6)

@Composable
fun EditProfileScreen() {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBar(Localizer.localize("Edit Profile & Settings"))
        // A weight of 1f gives the box all the column height left below the top bar.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // This check runs on each composition, so which view appears follows the session's
            // signed-in flag.
            if (LocalAppState.current.readersSession.isSignedIn) {
                accountTab()
            }
            else {
                accountSignIn()
            }
        }
    }
}

// Falls back to the region code when the locale has no display name for it.
fun regionToCountryName(region: String): String {
    // The region is named in the app's locale, not the system default. Java's Locale.Builder
    // throws IllformedLocaleException for a malformed region code.
    val name = Locale.Builder().setRegion(region).build().getDisplayCountry(AppLocale.locale())
    if (name.length == 0) {
        return region
    }
    else {
        return name
    }
}

@Composable
private fun DismissButton(dismissState: MutableState<Boolean>) {
    // The lambda is remembered, so each recomposition reuses the same click handler. It keeps the
    // dismissState captured at first composition.
    TextButton(onClick = remember {
        { setFlagFalse(dismissState) }
    }) {
        Text(Localizer.localize("OK"))
    }
}

@Composable
internal fun supportBadgeText(text: String) {
    Text(text)
}

@Composable
internal fun supportBadgeIcon(support: ReadersSupport, count: Int?) {
    Text(SupporterTexts.supportDescription(support, count))
}

@Composable
private fun passwordFieldText(text: String) {
    Text(text)
}

@Composable
private fun passwordFieldHint(text: String) {
    Text(text)
}

internal fun setAccessibleDescription(value: String, descriptive: Boolean, semantics: SemanticsPropertyReceiver) {
    // Screen readers hear the validator's formatted status for the value, not the raw text. The
    // descriptive flag is passed through to the validator.
    semantics.contentDescription = PasswordValidator.formatStatus(value, descriptive)
}

private fun setFlagTrue(state: MutableState<Boolean>) {
    state.value = true
}

private fun setFlagFalse(state: MutableState<Boolean>) {
    state.value = false
}

internal fun getActivityProgress(activity: ReadersActivity): Float {
    // The progress value is only converted to Float, with no clamping or scaling.
    return activity.progress.toFloat()
}

private fun setSemanticsLabel(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

// Intentionally sets no semantics properties.
private fun emptySemantics(semantics: SemanticsPropertyReceiver) {
}
