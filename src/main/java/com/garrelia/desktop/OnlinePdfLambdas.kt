package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.reader.PdfReadErrors
import androidx.compose.material3.Text

/*
 * Pre-built button content used by the online PDF screen.
 */
@Composable
private fun onlinePdfContent(scope: RowScope) { Text(PdfReadErrors.downloadLabel()) }

/**
 * Held in an object so the button gets one stable lambda instance across recompositions.
 */
object OnlinePdfLambdas {
    val onlinePdfLambda: @Composable RowScope.() -> Unit = { onlinePdfContent(this) }
}
