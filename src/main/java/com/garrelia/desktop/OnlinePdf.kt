package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garrelia.core.reader.PdfReadErrors
import com.garrelia.core.reader.ReadException
import androidx.compose.material3.Text

/**
 * Failure widget. Shows a title and the failure's user-facing message, and offers a button to download
 * the file instead.
 */
@Composable
fun OnlinePdfFailure(failure: Throwable, downloadInstead: () -> Unit): Unit {
    Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        // The 520dp cap makes long messages wrap inside the centred box instead of spanning the
        // window.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.widthIn(max = 520.dp),
        ) {
            Text(
                text = PdfReadErrors.errorTitle(),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            // Dimmed to 75% alpha so the detail reads below the title.
            Text(
                text = errorMessage(failure),
                color = Color.White.copy(alpha = 0.75f),
                textAlign = TextAlign.Center,
            )
            // This button is the only action offered; clicking it calls downloadInstead.
            Button(downloadInstead) { Text(PdfReadErrors.downloadLabel()) }
        }
    }
}

/**
 * Returns the message of the [ReadException]'s [PdfReadErrors.ReadError] if [failure] is one and carries an error,
 * else the throwable's own message, else the not-a-PDF message.
 */
fun errorMessage(failure: Throwable): String {
    // A ReadException whose error is null falls through to its own message, and any throwable
    // without a message shows the not-a-PDF message, so the result is never empty of a fallback.
    return (failure as? ReadException)?.error?.message ?: failure.message ?: PdfReadErrors.ReadError.notAPDF.message
}
