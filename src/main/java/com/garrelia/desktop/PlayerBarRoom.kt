package com.garrelia.desktop

/**
 * How much the player bar may show: whether the [menus], [steps] and [film] controls fit, the
 * [titleWidth], and the width [needed].
 */
internal data class PlayerBarRoom(
    val menus: Boolean,
    val steps: Boolean,
    val film: Boolean,
    val titleWidth: Float,
    val needed: Float,
) {
    val isMenus: Boolean get() = menus
    val isSteps: Boolean get() = steps
    val isFilm: Boolean get() = film
}
