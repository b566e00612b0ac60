package com.garrelia.core.reader

import kotlinx.serialization.Serializable

/**
 * A reader theme "look":
 *  - [name]/[base] — the look's name and the theme it is based on.
 *  - [colors] — custom reading colours.
 *  - [hasPicture] — whether the look has a picture; [pictureOpacity] is that picture's opacity.
 *  - [sound] — a sound attached to the look.
 */
@Serializable
data class ThemeLook(
    val name: String? = null,
    val base: ReadingTheme? = null,
    val colors: CustomReadingTheme? = null,
    val hasPicture: Boolean? = null,
    val pictureOpacity: Double? = null,
    val sound: ThemeSound? = null,
) {
    /** True when no field is set; [hasPicture] counts only when it is `true`. */
    val isEmpty: Boolean
        get() = name == null && base == null && colors == null
 && hasPicture != true &&
            pictureOpacity == null && sound == null
}
