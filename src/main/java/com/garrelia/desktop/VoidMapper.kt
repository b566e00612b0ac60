package com.garrelia.desktop

/** Gives no value for any item. */
internal val VoidMapper = { _: Any? -> null }
