/*
 * A function object that always returns null, whatever it is given.
 */
package com.garrelia.desktop

object NullResultFunction2 : (Any?) -> Any? {
  override fun invoke(value: Any?): Any? = null
}
