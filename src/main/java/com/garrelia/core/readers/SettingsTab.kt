/*
 * Lists three settings tabs as enum constants: notes, theme and fonts.
 */
package com.garrelia.core.readers

enum class SettingsTab {
    notes,
    theme,
    fonts
}
