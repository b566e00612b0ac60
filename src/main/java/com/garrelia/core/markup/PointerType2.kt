package com.garrelia.core.markup

/** What kind of pointer produced an event. */
enum class PointerType2 { pen, finger, mouse }
