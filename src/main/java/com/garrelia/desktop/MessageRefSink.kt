package com.garrelia.desktop

import com.garrelia.core.readers.ReadersMessageRef

// Accepts a message reference and does nothing with it.
internal object MessageRefSink : (ReadersMessageRef) -> Unit {
    fun ignore(ref: ReadersMessageRef) {}
    /**
     * Lets the object be passed wherever a (ReadersMessageRef) -> Unit handler is expected.
     */
    override fun invoke(ref: ReadersMessageRef) { ignore(ref) }
}
