/*
 * On effect disposal, disposes the page render queue, handing it a callback that closes the page
 * source quietly through CloseQuietlyAction with the effect's scope.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.garrelia.core.reader.PageRenderQueue

class UnregisterListenerEffect(
        private val event: PageRenderQueue,
        private val scope: DisposableEffectScope,
        private val source: PageSource
) : DisposableEffectResult {
    override fun dispose() {
        event.dispose(CloseQuietlyAction(scope, source)::closeQuietly)
    }
}
