/*
 * A function from a PageNote that ignores the note and always returns null.
 */
package com.garrelia.desktop

private object NullResultCallback : (PageNote) -> Nothing? {
    override fun invoke(note: PageNote): Nothing? = null
}
