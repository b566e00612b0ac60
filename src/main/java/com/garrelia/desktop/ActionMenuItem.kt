/*
 * Bundles four Boolean state queries, three defaulting to false, with an act callback for a
 * ShortcutAction.
 */
package com.garrelia.desktop

import com.garrelia.core.model.ShortcutAction

public class ActionMenuItem(
    public val playing: () -> Boolean,
    public val reversed: () -> Boolean = { false },
    public val closing: () -> Boolean = { false },
    public val dialog: () -> Boolean = { false },
    public val act: (ShortcutAction, Int?) -> Boolean,
)
