package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garrelia.core.localization.Localizer

// ── Profile / auth ───────────────────────────────────────────────────────────

private val accentColor = Color(0xFF5856D6)

/**
 * Profile tab. Signed in, it shows the user's profile; otherwise it shows the account sign-in
 * form.
 */
@Composable
fun ProfileScreen() {
    val session = LocalAppState.current.navigationState
    Column(Modifier.fillMaxSize()) {
        // Both checks must hold. A session marked logged in but with no user still gets the
        // sign-in form, so myProfile is only reached with a user present.
        if (session.isSignedIn && session.user != null) {
            TopBar(title = Localizer.localize("My Profile"))
            // The offline banner appears only for signed-in users. The sign-in branch never shows
            // it.
            ReadersOfflineBanner()
            // The profile content takes the space left below the top bar and banner.
            Box(Modifier.weight(1f)) {
                MyProfile()
            }
        } else {
            TopBar(title = Localizer.localize("Calibre Reader Account"))
            // The sign-in form takes the space left below the top bar.
            Box(Modifier.weight(1f)) {
                accountSignIn(fullWidth = true)
            }
        }
    }
}
