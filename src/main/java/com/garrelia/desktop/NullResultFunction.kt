/*
 * A function object that ignores its argument and always returns null.
 */
package com.garrelia.desktop

object NullResultFunction : (Any?) -> Any? {
  override fun invoke(value: Any?): Any? = null
}
