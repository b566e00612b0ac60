/*
 * Holds a file to send, its optional chat limits and the ask flag.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersChatLimits
import java.io.File

internal data class ReadyToSend(val file: File, val limits: ReadersChatLimits?, val ask: Boolean)
