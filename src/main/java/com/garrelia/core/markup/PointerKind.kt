package com.garrelia.core.markup

/** What kind of pointer produced an event. */
enum class PointerKind { pen, finger, mouse }
