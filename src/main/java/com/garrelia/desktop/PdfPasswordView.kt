/*
 * Shows a centred password prompt for a locked PDF and passes the typed password to
 * PdfLoader.unlockWithPassword on the IO dispatcher. PdfPasswordView creates all shared state
 * (text, remember switch, wrong-password flag, verifying flag) and passes the MutableState holders
 * to PasswordForm and then to verifyPassword, which write straight into them. Both the keyboard Go
 * action and the Open button call verifyPassword. It ignores empty input and overlapping attempts.
 * On success it calls onOpened. On failure it raises the error flag and empties the field, and the
 * next keystroke lowers the flag again.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text

@Composable
fun PdfPasswordView(
    file: File,
    onOpened: () -> Unit,
) {
    // The holders are remembered across recompositions. The remember switch starts on, and the
    // error and verifying flags start off.
    var password = remember { mutableStateOf("") }
    var rememberPassword = remember { mutableStateOf(true) }
    var wrongPassword = remember { mutableStateOf(false) }
    var verifying = remember { mutableStateOf(false) }
    // This scope belongs to the composition, so a verification still running when this view leaves
    // the composition is cancelled with it.
    var scope = rememberCoroutineScope()
    // This requester is attached to the text field inside PasswordForm and is used once by the
    // LaunchedEffect below.
    var focusRequester = remember { FocusRequester() }

    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 2.dp) {
            PasswordForm(scope, file, onOpened, focusRequester, password, verifying, rememberPassword, wrongPassword)
        }
    }

    // A Unit key runs this only once, on entering the composition. runCatching swallows any
    // failure of requestFocus, such as the requester not being attached yet, so the prompt still
    // shows without focus.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
}

@Composable
private fun PasswordForm(
    scope: CoroutineScope,
    file: File,
    onOpened: () -> Unit,
    focusRequester: FocusRequester,
    password: MutableState<String>,
    verifying: MutableState<Boolean>,
    rememberPassword: MutableState<Boolean>,
    wrongPassword: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.widthIn(max = 420.dp).padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(
            Icons.Outlined.Lock,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            Localizer.localize("This PDF Needs a Password"),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            Localizer.localize("Enter the password it was given to open it."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Column(modifier = Modifier.widthIn(max = 340.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The show/hide choice stays local to the form rather than being hoisted, so it resets
            // to hidden whenever the form leaves the composition.
            var showPassword = remember { mutableStateOf(false) }
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it; wrongPassword.value = false },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                placeholder = PdfPasswordViewLambdas.passwordLabel,
                visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordVisibilityToggle(showPassword) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    verifyPassword(scope, password, verifying, onOpened, file, rememberPassword, wrongPassword)
                }),
                singleLine = true,
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(Localizer.localize("Remember Password"), modifier = Modifier.weight(1f))
                Switch(checked = rememberPassword.value, onCheckedChange = { rememberPassword.value = it })
            }
            Text(Localizer.localize("Kept on this computer only, never sent anywhere."), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The message shows only between a failed attempt and the next edit, or until the next
            // successful attempt.
            if (wrongPassword.value) {
                Text(Localizer.localize("That is not its password."), color = MaterialTheme.colorScheme.error)
            }
        }
        Button(
            onClick = {
                verifyPassword(scope, password, verifying, onOpened, file, rememberPassword, wrongPassword)
            },
            enabled = password.value.isNotEmpty() && !verifying.value,
            content = PdfPasswordViewLambdas.openButton,
        )
    }
}

@Composable
private fun PasswordVisibilityToggle(showPassword: MutableState<Boolean>) {
    // Flipping this one holder recomposes both the icon and the field's visualTransformation.
    IconButton(onClick = { showPassword.value = !showPassword.value }) {
        VisibilityIcon(showPassword)
    }
}

@Composable
private fun VisibilityIcon(showPassword: MutableState<Boolean>) {
    // The icon names the action, not the state: while the text is visible it shows VisibilityOff.
    // The description fills a localized "Hide/Show %1$@" pattern with the localized word
    // "Password".
    Icon(
        if (showPassword.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = if (showPassword.value) Localizer.localize("Hide %1\$@", Localizer.localize("Password")) else Localizer.localize("Show %1\$@", Localizer.localize("Password")),
    )
}

private fun verifyPassword(
    scope: CoroutineScope,
    password: MutableState<String>,
    verifying: MutableState<Boolean>,
    onOpened: () -> Unit,
    file: File,
    rememberPassword: MutableState<Boolean>,
    wrongPassword: MutableState<Boolean>,
) {
    // This is the same condition that enables the button, repeated so the keyboard Go path obeys
    // it too.
    if (password.value.isNotEmpty() && !verifying.value) {
        // The text is captured now, so edits made while unlocking do not change which password is
        // tested.
        val attempt = password.value
        // The flag is set before launching, so a second press arriving before the coroutine starts
        // is already rejected by the check above.
        verifying.value = true
        scope.launch {
            // The unlock attempt runs off the UI thread; a wrong password clears the field.
            val ok = withContext(Dispatchers.IO) { PdfLoader.unlockWithPassword(attempt, file, rememberPassword.value) }
            // verifying is cleared before either branch, so the flag is released whether the
            // attempt succeeds or fails.
            verifying.value = false
            // The error flag is cleared before onOpened runs, leaving no stale error if this form
            // is shown again.
            if (ok) { wrongPassword.value = false; onOpened() }
            else { wrongPassword.value = true; password.value = "" }
        }
    }
}
