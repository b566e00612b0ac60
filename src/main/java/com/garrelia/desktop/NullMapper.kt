package com.garrelia.desktop

/** Gives no value for any item. */
internal val NullMapper = { _: Any? -> null }
