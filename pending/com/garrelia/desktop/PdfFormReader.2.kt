package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.FormSession
import com.garrelia.core.reader.ReaderFormText
import androidx.compose.material3.Text as TextLabel

@Composable
fun PdfFormReader(session: BookSession) {
    val appState = LocalAppTheme.current
    val server = remember(session) { PdfFormServer(session.getLocalFile()) }
    val w = server.getPageSource()
    val formState = w.getState().collectAsState()
    val scope = rememberCoroutineScope()
    val noAppFlag = remember(session) { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val dialogOpen = remember { mutableStateOf(false) }
    val confirmOpen = remember { mutableStateOf(false) }
    val secondaryText = remember { mutableStateOf<String?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }

    DisposableEffect(server) { onDispose { server.close() } }
    LaunchedEffect(server) { noAppFlag.value = !FilePicker.formatChecker(server.getUrl()) }

    val host = LocalParallelHost.current
    val hostState = rememberUpdatedState(host)
    SideEffect {
        registerCloseHandler(host, w, confirmOpen, dialogOpen, appState, hostState)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF1C1C1E)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = {
                    onBackPressed(w, confirmOpen, dialogOpen, appState, hostState)
                }
            ) {
                UiStrings.backIcon()
            }
            TextLabel(
                session.getBook().getTitle(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = { menuOpen.value = true },
                    enabled = w.isReady
                ) {
                    UiStrings.moreIcon()
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false }
                ) {
                    buildMenuItems(
                        scope,
                        hostState,
                        appState,
                        w,
                        session,
                        menuOpen,
                        secondaryText,
                        errorText
                    )
                }
            }
            IconButton(
                onClick = { runFileAction(w, session, scope, appState, hostState, secondaryText) },
                enabled = w.isReady
            ) {
                UiStrings.closeIcon()
            }
        }

        Box(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.widthIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val readerState = formState.value
                if (readerState is FormSession.FormState.Failed) {
                    Icon(
                        imageVector = Icons.Outlined.WarningAmber,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = Color(0xFFFF9F0A)
                    )
                    TextLabel(
                        ReaderFormText.cannotOpenMessage(),
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White
                    )
                    TextLabel(
                        readerState.reason,
                        textAlign = TextAlign.Center,
                        color = Color(0xFFAEAEB2)
                    )
                } else {
                    if (readerState is FormSession.FormState.Opening) {
                        CircularProgressIndicator(color = Color.White)
                        TextLabel(
                            ReaderFormText.openingFormMessage(),
                            color = Color.White
                        )
                    }
                    TextLabel(
                        if (noAppFlag.value) {
                            Localizer.localize("No app on this device opens “%1\$@”.", server.getUrl())
                        } else {
                            Localizer.localize("The form is open in your web browser: fill it in there, then save it here.")
                        },
                        textAlign = TextAlign.Center,
                        color = if (readerState is FormSession.FormState.Opening) Color(0xFFAEAEB2) else Color.White,
                        style = if (readerState is FormSession.FormState.Opening) {
                            MaterialTheme.typography.bodyMedium
                        } else {
                            MaterialTheme.typography.titleMedium
                        }
                    )
                }
                TextButton(onClick = { toggleFlag(server, noAppFlag) }) {
                    UiStrings.chooseText()
                }
            }
        }
    }

    if (dialogOpen.value) {
        AlertDialog(
            onDismissRequest = { closeDialog(dialogOpen) },
            confirmButton = {
                buildButtonRow(
                    scope, hostState, appState, w, session, dialogOpen, secondaryText, errorText, confirmOpen
                )
            },
            dismissButton = {
                buildCloseButton(dialogOpen)
            },
            title = { UiStrings.dialogTitle() },
            text = { UiStrings.dialogText() }
        )
    }

    val errorValue = errorText.value
    if (errorValue != null) {
        AlertDialog(
            onDismissRequest = { clearError(errorText) },
            confirmButton = { buildClearButton(errorText) },
            title = { UiStrings.errorTitle() },
            text = { showStatusText(errorValue) }
        )
    }

    val noticeValue = secondaryText.value
    if (noticeValue != null) {
        AlertDialog(
            onDismissRequest = { clearSecondaryMessage(secondaryText) },
            confirmButton = { buildSubmitButton(secondaryText) },
            title = { UiStrings.statusTitle() },
            text = { showLabel(noticeValue) }
        )
    }
}
