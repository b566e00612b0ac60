package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope
import org.cef.CefClient

/**
 * Coroutine block that creates the browser client through [ReaderHolder.createBrowserClient].
 */
internal suspend fun CoroutineScope.loadBrowserClient(holder: ReaderHolder): CefClient? =
    holder.createBrowserClient()
