package com.garrelia.desktop

/**
 * Brings the main window to the front when something outside it asks for that: a second start
 * handing over files, or a click on one of the app's notices. The window sets the [handler]
 * while it is shown.
 */
class WindowActivator {
    @Volatile
    private var handler: (() -> Unit)? = null

    fun setHandler(value: (() -> Unit)?) {
        handler = value
    }

    /** Asks the window to come to the front; does nothing while no window is shown. */
    fun activate() {
        handler?.invoke()
    }
}
