/*
 * Any type with an optional title, whose display title defaults to that title.
 */
package com.garrelia.desktop

interface Labeled { val title: String?; val displayTitle: String? get() = title }
