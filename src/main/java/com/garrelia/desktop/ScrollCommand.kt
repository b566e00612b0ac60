/*
 * Names a scroll target inside a chapter, which every variant carries. Variants add a block, an
 * offset, a share, or both a block and a share. As data classes, they compare by value.
 */
package com.garrelia.desktop

sealed interface ScrollCommand {

    val chapter: Int

    data class Start(override val chapter: Int) : ScrollCommand

    data class End(override val chapter: Int) : ScrollCommand

    data class Block(override val chapter: Int, val block: Int) : ScrollCommand

    data class Offset(override val chapter: Int, val offset: Int) : ScrollCommand

    data class Fraction(override val chapter: Int, val share: Double) : ScrollCommand

    data class Place(override val chapter: Int, val block: Int, val share: Double) : ScrollCommand
}
