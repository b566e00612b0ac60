/*
 * Ignores its single argument and always yields null as the result.
 */
package com.garrelia.desktop

object NullResultFunction3 : (Any?) -> Any? {
  override fun invoke(value: Any?): Any? = null
}
