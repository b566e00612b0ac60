/*
 * Draws the readers' account screens: signing in or opening an account, the account page, changing
 * the password and changing the address. Each composable reads the same session from LocalAppState
 * and launches its server calls on a coroutine scope remembered in the composition. Field text
 * lives in remembered state, and buttons stay disabled until the fields pass simple checks and the
 * session is not loading. In the sign-in view, the session's pending flags decide which of three
 * forms is drawn. Navigation goes through LocalActions, pushing a screen with addItem and popping
 * one with removeLastItem.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.PasswordValidator
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/**
 * Signing in to a readers' account or opening one: by address and password, or by the code a
 * mailed message carries (to finish opening an account, to confirm this device, or to set a new
 * password). [fullWidth] lets the form take the whole width of its place.
 */
@Composable
fun accountSignIn(fullWidth: Boolean = false) {
    val session = LocalAppState.current.readersSession
    val scope = rememberCoroutineScope()
    val signUpMode = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A single code state serves all three code prompts: the mailed-code form, the reset form and
    // the device-confirmation field. Text typed in one prompt is still there when another branch
    // appears.
    val code = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmNewPassword = remember { mutableStateOf("") }
    // Every action button below checks busy. The tabs and the use-another-address button do not,
    // so they work while a request is running.
    val busy = session.loading || session.signingIn
    // With fullWidth the fields stretch across their place; otherwise they are capped at 420 dp.
    val width = if (fullWidth) Modifier.fillMaxWidth() else Modifier.widthIn(max = 420.dp)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        StatusNotice(session)
        val waitingEmail = session.pendingVerificationEmail
        val resetEmail = session.passwordResetEmail
        // Branches are tried in order, so when both a pending verification address and a reset
        // address are set, the verification form is the one drawn.
        when {
            // An account opened here waits for the code mailed to its address.
            waitingEmail != null -> {
                Text(Localizer.localize("Type the code mailed to %1\$@.", waitingEmail))
                OutlinedTextField(code.value, { code.value = it }, width, label = FriendsViewsSingletons.verificationCodeLabel, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The code is passed exactly as typed, untrimmed. It only has to contain some
                    // non-blank character to enable the button.
                    Button(onClick = { scope.launch { session.verifyCode(code.value) } }, enabled = !busy && code.value.isNotBlank(), content = FriendsViewsSingletons.confirmButton)
                    // RefreshLambda(session) itself is the coroutine block, so its invoke runs
                    // inside the launched coroutine.
                    TextButton(onClick = { scope.launch(block = RefreshLambda(session)) }, enabled = !busy, content = FriendsViewsSingletons.sendNewCodeButton)
                    // Called directly, not launched, and allowed even while busy, so the user can
                    // leave this form at any time.
                    TextButton(onClick = { session.clearPendingState() }, content = FriendsViewsSingletons.useAnotherAddressButton)
                }
            }
            // A new password is set with the code mailed to the address.
            resetEmail != null -> {
                Text(Localizer.localize("Type the code mailed to %1\$@ and a new password.", resetEmail))
                OutlinedTextField(code.value, { code.value = it }, width, label = FriendsViewsSingletons.codeLabel, singleLine = true)
                PasswordField(newPassword.value, { newPassword.value = it }, Localizer.localize("New Password"), width)
                PasswordField(confirmNewPassword.value, { confirmNewPassword.value = it }, Localizer.localize("New Password Again"), width)
                // The checklist shows the same pair that PasswordValidator.matches checks to
                // enable the button below.
                PasswordChecklist(newPassword.value, confirmNewPassword.value)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { scope.launch(block = LoginLambda(session, code, newPassword, confirmNewPassword)) },
                        enabled = !busy && code.value.isNotBlank() && PasswordValidator.matches(newPassword.value, confirmNewPassword.value),
                        content = FriendsViewsSingletons.setNewPasswordButton,
                    )
                    // Captures the reset address shown above, so the button works even though no
                    // address field is on this form.
                    TextButton(onClick = { scope.launch(block = ValidateLambda(session, resetEmail)) }, enabled = !busy, content = FriendsViewsSingletons.sendNewCodeDialogButton)
                }
            }
            else -> {
                // Tab 0 is sign-in and tab 1 is sign-up, following signUpMode.
                TabRow(selectedTabIndex = if (signUpMode.value) 1 else 0, modifier = width) {
                    Tab(selected = !signUpMode.value, onClick = { signUpMode.value = false }, text = FriendsViewsSingletons.signInLabel)
                    Tab(selected = signUpMode.value, onClick = { signUpMode.value = true }, text = FriendsViewsSingletons.signUpLabel)
                }
                if (signUpMode.value) {
                    OutlinedTextField(username.value, { username.value = it }, width, label = FriendsViewsSingletons.yourNameLabel, singleLine = true)
                }
                OutlinedTextField(email.value, { email.value = it }, width, label = FriendsViewsSingletons.emailLabel, singleLine = true)
                PasswordField(password.value, { password.value = it }, Localizer.localize("Password"), width)
                if (signUpMode.value) {
                    PasswordField(confirm.value, { confirm.value = it }, Localizer.localize("Password Again"), width)
                    PasswordChecklist(password.value, confirm.value)
                } else if (session.deviceConfirmationPending) {
                    // This device is new to the account: the code mailed for it lets it in.
                    OutlinedTextField(code.value, { code.value = it }, width, label = FriendsViewsSingletons.verificationCodeLabel, singleLine = true)
                }
                // Sign-in needs a non-blank address and a non-empty password, so a password of
                // only spaces passes. Sign-up also needs a non-blank name and a password pair
                // accepted by PasswordValidator.matches. For example, address "a@b" and password
                // "x" enable sign-in, but in sign-up mode the same fields stay disabled until a
                // name and a matching second password are typed.
                val ready = email.value.isNotBlank() && password.value.isNotEmpty() &&
                    (!signUpMode.value || (username.value.isNotBlank() && PasswordValidator.matches(password.value, confirm.value)))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = { scope.launch(block = SubmitFormLambda(session, signUpMode, username, email, password, code, confirm)) },
                        enabled = !busy && ready,
                        content = if (signUpMode.value) ProfileComposables.signUpContent else FriendsViewsSingletons.confirmButton,
                    )
                    if (!signUpMode.value) {
                        TextButton(
                            onClick = { scope.launch(block = VerifyLambda(session, email, password, code)) },
                            enabled = !busy && email.value.isNotBlank(),
                            content = FriendsViewsSingletons.forgotPasswordButton,
                        )
                    }
                }
                if (signUpMode.value) LegalAgreement(width)
                // signingIn tells AccountEverywhere which mode the form is in.
                AccountEverywhere(width, signingIn = !signUpMode.value)
            }
        }
    }

    // Drawn after the Column, so the dialog appears over whichever branch is showing. Dismissing
    // and cancelling both clear deviceLimit. Confirming clears it first, then signs in again with
    // the address and password stored in the limit and with overrideLimit set.
    session.deviceLimit?.let { limit ->
        AlertDialog(
            onDismissRequest = { session.deviceLimit = null },
            title = FriendsViewsSingletons.tooManyDevicesLabel,
            text = { Text(limit.message) },
            confirmButton = {
                TextButton(onClick = {
                    session.deviceLimit = null
                    scope.launch { session.signIn(limit.email, limit.password, overrideLimit = true) }
                }, content = FriendsViewsSingletons.signOutOthersButton)
            },
            dismissButton = { TextButton(onClick = { session.deviceLimit = null }, content = FriendsViewsSingletons.cancelDialogButton) },
        )
    }
}

/** The signed-in reader's account: icon, name, tag line, country, address, password, notices, safety, signing out and deleting. */
@Composable
fun accountTab() {
    val controller = LocalAppState.current
    val session = controller.readersSession
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    // With no signed-in user the tab draws nothing and returns before any of the state below is
    // remembered.
    val user = session.user ?: return
    // Keyed on user.id, so a different account starts from its own name. A new name for the same
    // id does not reset a draft being typed.
    var name by remember(user.id) { mutableStateOf(user.name) }
    var tagline by remember(user.id) { mutableStateOf(user.tagline.orEmpty()) }
    var choosingCountry by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    val deletePassword = remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 640.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StatusNotice(session)
        ReadersIconPicker(user)
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = ReaderAccountComposables.yourName, singleLine = true)
            // Enabled only when the trimmed draft differs from the saved name, but the draft is
            // sent untrimmed.
            TextButton(onClick = { scope.launch { session.updateDisplayName(name) } }, enabled = name.isNotBlank() && name.trim() != user.name, content = ReaderAccountComposables.saveButton)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(tagline, { tagline = it }, Modifier.weight(1f), label = ReaderAccountComposables.tagLine, singleLine = true)
            // A blank tag line is allowed here, unlike the name, so the tag line can be cleared. A
            // missing saved tag line compares as the empty string.
            TextButton(onClick = { scope.launch { session.updateTagline(tagline) } }, enabled = tagline.trim() != user.tagline.orEmpty(), content = ReaderAccountComposables.saveButtonAlt)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ReaderAccountComposables.countryLabel()
            // A chosen country takes precedence over the other country value; with neither, a dash
            // is shown.
            Text((user.chosenCountry ?: user.country)?.let { regionToCountryName(it) } ?: "—", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { choosingCountry = true }, content = ReaderAccountComposables.changeLabel)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(user.email, Modifier.weight(1f))
            TextButton(onClick = { nav.addItem(DesktopScreen.ChangeAddress) }, content = ReaderAccountComposables.changeAddressButton)
        }
        OutlinedButton(onClick = { nav.addItem(DesktopScreen.ChangePassword) }, content = ReaderAccountComposables.changePasswordLabel)
        HorizontalDivider()
        NotificationChoicesSection()
        HorizontalDivider()
        SafetyAndLegalSection()
        ServerKeepsNote()
        HorizontalDivider()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { scope.launch { session.signOut() } }, content = ReaderAccountComposables.signOutButton)
            TextButton(onClick = { deleting = true }, content = ReaderAccountComposables.deleteAccountButton)
        }
    }

    if (choosingCountry) {
        // Remembered inside the if block, so the search text is forgotten when the dialog closes
        // and starts empty the next time it opens.
        var query by remember { mutableStateOf("") }
        // Built once per opening of the dialog: every ISO region code paired with its display
        // name, sorted by the name lowercased in the app's locale.
        val countries = remember {
            Locale.getISOCountries().map { it to regionToCountryName(it) }.sortedBy { it.second.lowercase(AppLocale.locale()) }
        }
        // A blank query shows every country. Otherwise the trimmed query must appear in the name,
        // ignoring case.
        val shown = countries.filter { query.isBlank() || it.second.contains(query.trim(), ignoreCase = true) }
        AlertDialog(
            onDismissRequest = { choosingCountry = false },
            title = ReaderAccountComposables.countryLabel,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = ReaderAccountComposables.searchLabel, singleLine = true)
                    // The current code is the chosen country, else the other one, else an empty
                    // string. The first callback launches the update and the second closes the
                    // dialog.
                    val rows = AccountListItem(shown, user.chosenCountry ?: user.country ?: "", { code -> scope.launch { session.updateCountry(code) } }, { choosingCountry = false })
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Each row is drawn by the AccountListItem built above, indexed into the
                        // same filtered list.
                        items(shown.size) { index -> rows.renderItem(this, index) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { choosingCountry = false }, content = ReaderAccountComposables.cancelButton) },
        )
    }
    // Confirming is enabled only with a non-empty password. The dialog is closed before
    // SubmitCoroutine is launched.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = ReaderAccountComposables.deleteAccountPrompt,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(Localizer.localize("Your friends, clubs, messages and everything the server keeps for you are deleted. Type your password to go on."))
                    PasswordField(deletePassword.value, { deletePassword.value = it }, Localizer.localize("Password"), Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    deleting = false
                    scope.launch { SubmitCoroutine(session, deletePassword)(this) }
                }, enabled = deletePassword.value.isNotEmpty(), content = ReaderAccountComposables.deleteButton)
            },
            dismissButton = { TextButton(onClick = { deleting = false }, content = ReaderAccountComposables.cancelDeleteAccountButton) },
        )
    }
}

/** Changing the password: the one in use, then the new one twice. */
@Composable
fun changePasswordScreen() {
    val controller = LocalAppState.current
    val session = controller.readersSession
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Only this composable reads the second entry, so it is a plain delegated string; current and
    // password stay holders because they are handed to ChangePasswordCoroutine.
    var again by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Change Password"))
        Column(Modifier.padding(24.dp).widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PasswordField(current.value, { current.value = it }, Localizer.localize("Password Now"), Modifier.fillMaxWidth())
            PasswordField(password.value, { password.value = it }, Localizer.localize("New Password"), Modifier.fillMaxWidth())
            PasswordField(again, { again = it }, Localizer.localize("New Password Again"), Modifier.fillMaxWidth())
            PasswordChecklist(password.value, again)
            // Checks session.loading only, not the signingIn flag used on the sign-in form.
            Button(
                onClick = { scope.launch { ChangePasswordCoroutine(session, controller, nav, current, password)(this) } },
                enabled = !session.loading && current.value.isNotEmpty() && PasswordValidator.matches(password.value, again),
                content = ReaderAccountComposables.changePasswordButton,
            )
        }
    }
}

/** Moving the account to another address: the new address and the password, then the code mailed there. */
@Composable
fun changeAddressScreen() {
    val session = LocalAppState.current.readersSession
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    var address by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Switches the screen from its first step to its second. It takes the Boolean result of
    // requestAddressChange, so a false result leaves the first step in place.
    var codeSent by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Change Address"))
        Column(Modifier.padding(24.dp).widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            StatusNotice(session)
            // After the code is sent, the address stays visible but cannot be edited.
            OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = ReaderAccountComposables.newAddressLabel, singleLine = true, enabled = !codeSent)
            if (!codeSent) {
                PasswordField(password, { password = it }, Localizer.localize("Password"), Modifier.fillMaxWidth())
                Button(
                    onClick = { scope.launch { codeSent = session.requestAddressChange(address, password) } },
                    enabled = !session.loading && address.isNotBlank() && password.isNotEmpty(),
                    content = ReaderAccountComposables.sendCodeButton,
                )
            } else {
                OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = ReaderAccountComposables.codeLabel, singleLine = true)
                Button(
                    onClick = { scope.launch { if (session.changeAddress(code)) nav.removeLastItem() } },
                    enabled = !session.loading && code.isNotBlank(),
                    content = ReaderAccountComposables.confirmChangeAddressButton,
                )
            }
        }
    }
}
