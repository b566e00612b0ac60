/*
 * Holds the visible chat window: a live tail of the newest messages plus an optional history list
 * that replaces it on screen while set. The code treats each list as ordered by ascending id, with
 * the first entry oldest. Every method returns a new copy. mergeMessages either joins a loaded
 * page onto the tail or switches to history; archiveOlder prepends older messages and records the
 * former top id in keepAtTop; restoreFromHistory appends newer messages until history reaches the
 * tail and is folded back.
 */
package com.garrelia.core.readers

/**
 * 当前显示的消息窗口：
 * - [messages]：最新端的活动尾段
 * - [history]：非 null 时替代 [messages] 显示
 * - [keepAtTop]：并入更早消息前原先最早一条消息的 id
 */
data class ChatShown(
    val messages: List<ReadersMessage> = emptyList(),
    val history: List<ReadersMessage>? = null,
    val keepAtTop: Int? = null,
) {
    /**
     * History takes precedence whenever it is non-null, so callers render a single list.
     */
    fun historyOrMessages(): List<ReadersMessage> = history ?: messages

    /** 增量合入：能接上尾段时把更早的部分并入尾段并清除历史；否则把 [incoming] 放进历史 */
    fun mergeMessages(incoming: List<ReadersMessage>): ChatShown {
        if (incoming.isEmpty()) return this
        val curFirst = messages.firstOrNull()?.id
        // Example: the tail starts at 50. Incoming 40..55 ends at or after 50, so 40..49 are
        // prepended and 50..55 are dropped as already shown. Incoming 10..30 becomes history. An
        // empty tail always leads to history.
        val inTail = curFirst != null && incoming.last().id >= curFirst
        return if (inTail) {
            val older = incoming.filter { curFirst != null && it.id < curFirst }
            copy(messages = older + messages, history = null, keepAtTop = null)
        } else {
            // Replaces any existing history instead of combining with it.
            copy(history = incoming, keepAtTop = null)
        }
    }

    /**
     * 上滚：把 [incoming] 中比当前最早一条更早的消息并入（有历史时并入历史，否则并入尾段），
     * 并把原先最早一条的 id 记为 [keepAtTop]
     */
    fun archiveOlder(incoming: List<ReadersMessage>): ChatShown {
        // An empty window is returned unchanged.
        val oldestId = historyOrMessages().firstOrNull()?.id ?: return this
        val newlyArchived = incoming.filter { it.id < oldestId }
        if (newlyArchived.isEmpty()) return this
        return if (history != null) {
            copy(
                messages = messages,
                history = newlyArchived + history,
                keepAtTop = oldestId,
            )
        } else {
            copy(
                messages = newlyArchived + messages,
                history = null,
                keepAtTop = oldestId,
            )
        }
    }

    /**
     * 把 [recent] 中比历史更新的消息接到 [history] 后面；
     * 若已接上活动尾段，则把历史并回 [messages] 并清除历史。
     * 没有历史时保持不动。
     */
    fun restoreFromHistory(recent: List<ReadersMessage>): ChatShown {
        val hist = history ?: return this
        // With no tail, Int.MAX_VALUE makes every newer message count as older than the tail.
        val topId = messages.firstOrNull()?.id ?: Int.MAX_VALUE
        val histTail = hist.lastOrNull()?.id
        val newer = if (histTail != null) recent.filter { it.id > histTail } else recent
        // An empty recent list passes this check and reaches the else branch below, which folds
        // the history back into the tail.
        if (newer.isEmpty() && recent.isNotEmpty()) {
            // 拉到了但没有比历史更新的消息——保持现状不动
            return this
        }
        // Example: history 10..30 and a tail starting at 50. Recent 31..45 is appended to history.
        // Recent 31..55 yields 10..49 followed by the tail, and the duplicates from 50 onward are
        // dropped.
        return if (newer.isNotEmpty() && newer.last().id < topId) {
            // 新消息仍早于活动尾段 → 直接并入历史
            copy(history = hist + newer)
        } else {
            // 已接上活动尾段：历史 ∪ 新消息中早于尾段的部分并回尾段，清除历史
            copy(
                messages = (hist + newer).filter { it.id < topId } + messages,
                history = null,
            )
        }
    }
}
