package com.garrelia.core.djvu

/** An IFF chunk: 4-byte ID, 32-bit big-endian length, payload — FORM chunks carry a
 *  4-byte subtype and child chunks instead of data. */
class Chunk(val id: String, val offset: Int, val length: Int) {
    /**
     * Empty for non-FORM chunks and for FORM chunks shorter than 4 bytes.
     */
    var formType: String = ""
    var children: List<Chunk> = emptyList()

    /**
     * offset is where the payload starts; end excludes the pad byte.
     */
    val end get() = offset + length
    val isForm get() = id == "FORM"

    fun findChild(name: String) = children.firstOrNull { it.id == name }
}
