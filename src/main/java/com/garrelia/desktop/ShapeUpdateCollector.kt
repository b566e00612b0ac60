/*
 * Collects a Boolean flow that turns the editor history's ruler line on or off, then increments
 * the revision so observers see the change.
 */
package com.garrelia.desktop

import com.garrelia.core.markup.InkVector
import com.garrelia.core.markup.MarkupRuler
import com.garrelia.core.markup.PageEditor
import kotlinx.coroutines.flow.FlowCollector

class ShapeUpdateCollector(
    private val markup: DesktopMarkupEditor,
    private val page: PageEditor,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        markup.history.line = if (!value) {
            null
        } else {
            // Keeps an existing ruler; otherwise creates one from 500.0 and half the current
            // page's PDF coordinate scale, so a scale of 2.0 gives 1.0.
            markup.history.line ?: MarkupRuler(
                InkVector(500.0, page.currentPageState.pdfCoordinateScale / 2)
            )
        }
        markup.revision += 1
    }
}
