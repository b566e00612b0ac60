/*
 * Holds a variant's type signature together with its decoded value.
 */
package com.garrelia.desktop

data class DBusVariant(val signature: String, val value: Any?)
