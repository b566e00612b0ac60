package com.garrelia.desktop

object SessionHolder {

    /** The current token, or null when there is none. */
    @Volatile
    var currentToken: String? = null
}
