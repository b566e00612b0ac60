/*
 * Fills a Compose produceState value with the book's form fields, loaded on the IO dispatcher
 * through LoadReaderItemsLambda.
 */
package com.garrelia.desktop

import androidx.compose.runtime.ProduceStateScope
import com.garrelia.core.reader.FormFieldState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads PDF form fields off the main thread. */
class ProduceReaderStateLambda(
        private val checkForms: Boolean,
        private val book: BookSession
) : suspend (ProduceStateScope<FormFieldState?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<FormFieldState?>) {
        // With form checks off or an online session, the state keeps whatever initial value the
        // producer was given.
        if (!checkForms || book.online) return
        val fields = withContext(Dispatchers.IO) { LoadReaderItemsLambda(book)(this) }
        // A PDF with no fields sets null, so null means no form.
        scope.value = if (fields.isNotEmpty()) FormFieldState(fields) else null
    }
}
