package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ChatShown
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PageChangeCollector(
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

private fun readLastLoad(lastLoad: MutableState<Long>): Long = lastLoad.value

private fun readPending(messages: MutableState<List<ReadersMessage>?>): List<ReadersMessage>? = messages.value

private fun readCurrent(current: MutableState<List<ReadersMessage>>): List<ReadersMessage> = current.value

/**
 * Scrolled to the top: the stored page before the oldest message shown (fetched from the server
 * when none is stored) is put above it, into the history when one is shown ([ChatShown.archiveOlder]);
 * [pageIndex] is where the message that was on top now stands, so the list stays in place.
 */
private fun loadOlderMessages(
    scope: CoroutineScope,
    messages: MutableState<List<ReadersMessage>?>,
    current: MutableState<List<ReadersMessage>>,
    loading: MutableState<Boolean>,
    session: ReadersSession,
    target: MessageTarget,
    pageIndex: MutableState<Int>,
) {
    if (loading.value) return
    val oldest = (messages.value ?: current.value).firstOrNull()?.id ?: return
    loading.value = true
    scope.launch {
        try {
            val shown = ChatShown(current.value, messages.value).archiveOlder(session.fetchCachedMessages(target, oldest))
            current.value = shown.messages
            messages.value = shown.history
            shown.keepAtTop?.let { top -> pageIndex.value = shown.historyOrMessages().indexOfFirst { it.id == top }.coerceAtLeast(0) }
        } finally {
            loading.value = false
        }
    }
}

/**
 * Scrolled to the bottom of a history: the stored messages after it are put below it, and once
 * they reach the newest ones the history joins them again ([ChatShown.restoreFromHistory]);
 * [more] tells whether a further page came.
 */
private fun loadNewerMessages(
    scope: CoroutineScope,
    messages: MutableState<List<ReadersMessage>?>,
    more: MutableState<Boolean>,
    session: ReadersSession,
    target: MessageTarget,
    current: MutableState<List<ReadersMessage>>,
) {
    val newest = messages.value?.lastOrNull()?.id ?: return
    scope.launch {
        val recent = session.getLatestMessages(target, newest)
        val shown = ChatShown(current.value, messages.value).restoreFromHistory(recent)
        current.value = shown.messages
        messages.value = shown.history
        more.value = recent.isNotEmpty() && shown.history != null
    }
}
