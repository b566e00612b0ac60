package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Sync is stopped on dispose only when flag was true at construction.
 */
class SessionDisposable(private val flag: Boolean, private val session: ReadersSession) : DisposableEffectResult { override fun dispose() { if (flag) session.sync.stop() } }
