/*
 * Turns a numeric index into its list item and applies fn to it.
 */
package com.garrelia.desktop

class ListIndexLookup(private val fn: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? { override fun invoke(index: Any?): Any? { return fn(items[(index as Number).toInt()]) } }
