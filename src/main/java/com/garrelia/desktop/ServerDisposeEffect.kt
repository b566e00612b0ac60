package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Schedules the form server's close when the effect is disposed. */
class ServerDisposeEffect(private val server: PdfFormServer) : DisposableEffectResult {
    override fun dispose() {
        // The delayed close lets open polls get 410 before the server stops.
        server.scheduleClose()
    }
}
