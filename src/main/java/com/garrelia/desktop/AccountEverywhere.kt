/*
 * Shows one or two secondary-coloured notices from AccountNotices in a 6 dp spaced column. The
 * one-account notice is always shown, and the passkey notice is added beneath it only while
 * signingIn is true.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garrelia.core.readers.AccountNotices
import androidx.compose.material3.Text

@Composable
fun AccountEverywhere(modifier: Modifier = Modifier, signingIn: Boolean = false, centred: Boolean = false) {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    // The same centred flag sets this text alignment and the Column's child alignment, so wrapped
    // lines inside each notice are centred as well.
    val align = if (centred) TextAlign.Center else TextAlign.Start
    // Children are centred horizontally when centred is true.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = if (centred) Alignment.CenterHorizontally else Alignment.Start) {
        Text(AccountNotices.oneAccountText(), color = secondary, style = MaterialTheme.typography.bodySmall, textAlign = align)
        if (signingIn) {
            Text(AccountNotices.passkeyNoticeText(), color = secondary, style = MaterialTheme.typography.bodySmall, textAlign = align)
        }
    }
}
