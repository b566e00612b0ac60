/*
 * Collects a Boolean flow, applying each value as the renderer's dark mode and incrementing the
 * editor's revision so observers of it see a change.
 */
package com.garrelia.desktop

import kotlinx.coroutines.flow.FlowCollector

class FlagCollector(private val markup: DesktopMarkupEditor) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        MarkupRenderer.setDarkMode(value)
        markup.revision += 1
    }
}
