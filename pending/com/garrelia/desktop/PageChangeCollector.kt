package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class PageChangeCollector(
    private val lastLoad: MutableState<Long>,
    private val messages: MutableState<List<ReadersMessage>?>,
    private val current: MutableState<List<ReadersMessage>>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val session: ReadersSession,
    private val target: MessageTarget,
    private val pageIndex: MutableState<Int>,
    private val more: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        handlePage(value.first, value.second)
    }

    /**
     * Pair from the flow: first is the page offset, second is the last visible index.
     */
    private suspend fun handlePage(
        pageOffset: Int,
        lastVisible: Int,
    ) {
        // Ignore scroll events within a second of the last load
        if (System.currentTimeMillis() - readLastLoad(lastLoad) < 1000) return
        // Pending messages win over the current list when both exist.
        val messagesLocal = readPending(messages) ?: readCurrent(current)
        // Older messages load only when scrolled to offset 0 and the list isn't empty.
        if (pageOffset == 0 && messagesLocal.isNotEmpty()) loadOlderMessages(scope, messages, current, loading, session, target, pageIndex)
        // Pending is read again after the older load; with 20 messages, lastVisible 19 triggers.
        if (readPending(messages) != null && lastVisible >= messagesLocal.size - 1) loadNewerMessages(scope, messages, more, session, target, current)
    }
}
