package com.garrelia.core.export

/** Urządzenie, serwer lub nowy element o podanej nazwie. */
sealed class SendTarget {
    data class Device(val id: String) : SendTarget()
    data class Server(val id: Int) : SendTarget()
    /**
     * Carries only a name, unlike Device and Server, which carry ids.
     */
    data class New(val name: String) : SendTarget()
}
