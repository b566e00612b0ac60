package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.garrelia.core.reader.PdfFormField

/** On dispose, reports a field that is still focused as no longer focused. */
class ReaderDisposeEffect(private val onChange: (PdfFormField, Boolean) -> Unit, private val field: PdfFormField, private val focused: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        // A field that has already lost focus gets no report on dispose.
        if (readFocusedFlag(focused)) {
            onChange(field, false)
        }
    }
}
