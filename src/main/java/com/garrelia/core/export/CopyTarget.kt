/*
 * Copy destination: a device with an optional library, or a server account.
 */
package com.garrelia.core.export

sealed class CopyTarget {
    data class Device(val library: String? = null) : CopyTarget()

    data class Server(val account: String) : CopyTarget()
}
