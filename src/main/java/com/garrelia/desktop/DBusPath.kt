/*
 * Wraps a D-Bus object path string in its own value type.
 */
package com.garrelia.desktop

data class DBusPath(val value: String)
