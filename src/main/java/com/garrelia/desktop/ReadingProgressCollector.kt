/*
 * Applies page-to-spread overrides to a shared position map and keeps the last seen key in a
 * shared Ref, so the comparison holds across emissions. Counter is incremented after each override
 * so that Compose readers recompose.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.epub.PagePositionMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Records each observed page→spread override, clearing the recorded overrides whenever the key
 * changes so stale overrides are not kept.
 */
internal class ReadingProgressCollector(
    private val lastKey: Ref.ObjectRef<Any?>,
    private val positions: PagePositionMap,
    private val counter: MutableState<Int>,
) : FlowCollector<Triple<Int, Pair<Any?, Int>, Int>?> {

    override suspend fun emit(value: Triple<Int, Pair<Any?, Int>, Int>?) = collectTriple(value)

    private suspend fun collectTriple(triple: Triple<Int, Pair<Any?, Int>, Int>?) {
        if (triple == null) return

        val page = triple.first
        val key = triple.second
        val spreadSize = triple.third

        // The key is compared with equals, so a pair with equal contents counts as unchanged; the
        // first emission clears the overrides unless its key equals the Ref's initial element.
        if (lastKey.element != key) {
            positions.clearOverrides()
            lastKey.element = key
        }

        positions.setOverride(page, spreadSize)
        counter.value += 1
    }
}
