/*
 * Collects numbering definitions as XmlElementHandler reports elements. Levels are stored per
 * abstract definition and ilvl, and a separate map links each numbering instance to its abstract
 * definition. findLevel follows that chain and falls back to a bullet level.
 */
package com.garrelia.core.epub

class NumberingXmlHandler : XmlElementHandler() {
    private val levelsByAbstractNum = HashMap<String, HashMap<Int, NumberLevel>>()
    private val abstractNumIds = HashMap<String, String>()
    private var currentAbstractNumId: String? = null
    private var currentLevel: NumberLevel? = null
    private var currentNumId: String? = null

    override fun onElement(name: String, attrs: Map<String, String>) {
        val value = attrs["val"]
        when (name) {
            "abstractNum" -> currentAbstractNumId = attrs["abstractNumId"]
            "num" -> currentNumId = attrs["numId"]
            "abstractNumId" -> if (ancestorName() == "num") {
                currentNumId?.let { numId -> if (value != null) abstractNumIds[numId] = value }
            }
            "lvl" -> if (ancestorName() == "abstractNum") {
                val level = NumberLevel()
                currentAbstractNumId?.let { absId ->
                    val ilvl = attrs["ilvl"]?.toIntOrNull() ?: 0
                    // A later lvl with the same ilvl replaces the earlier one; a missing or
                    // non-numeric ilvl counts as 0.
                    levelsByAbstractNum.getOrPut(absId) { HashMap() }[ilvl] = level
                }
                // The level is still set as current when there is no abstract id, so start and
                // numFmt then fill a level that is never stored.
                currentLevel = level
            }
            "start" -> if (ancestorName() == "lvl") currentLevel?.start = value?.toIntOrNull() ?: 1
            "numFmt" -> if (ancestorName() == "lvl") currentLevel?.format = value ?: "decimal"
        }
    }

    override fun onElementClosed(name: String) {
        when (name) {
            "abstractNum" -> currentAbstractNumId = null
            "num" -> currentNumId = null
            "lvl" -> currentLevel = null
        }
    }

    fun findLevel(numId: String, ilvl: Int): NumberLevel {
        val absId = abstractNumIds[numId]
        // An unknown numId, abstract id or level gives a new level with format "bullet" and start
        // 1.
        return absId?.let { levelsByAbstractNum[it]?.get(ilvl) } ?: NumberLevel("bullet")
    }

    class NumberLevel(var format: String = "decimal", var start: Int = 1)
}
