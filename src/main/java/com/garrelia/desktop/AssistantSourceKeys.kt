/*
 * Builds string keys for assistant sources from a numeric index.
 */
package com.garrelia.desktop

object AssistantSourceKeys {
    fun sourceKey(index: Int): String = "assistant.source.$index"
}
