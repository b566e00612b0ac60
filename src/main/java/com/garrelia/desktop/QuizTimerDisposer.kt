package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.garrelia.core.readers.QuizSession

class QuizTimerDisposer(private val session: QuizSession) : DisposableEffectResult {
    override fun dispose() {
        // Compose calls this when the effect leaves composition or its keys change.
        session.cancelTimer()
    }
}
