/*
 * A callback that takes any value, ignores it and returns null.
 */
package com.garrelia.desktop

object NoOpCallback : (Any?) -> Nothing? { override fun invoke(value: Any?): Nothing? { return null } }
