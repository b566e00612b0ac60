package com.garrelia.core.client

import com.garrelia.core.localization.Localizer.localize as loc
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * What the app knows about the server connection.
 *
 * Each state has a short [title] and a [detail] text written for the screen rather than copied
 * from exception text.
 */
sealed class ConnectionState {
    /** No address stored. */
    data object NotConfigured : ConnectionState()

    /** Configured, not connected, no active attempt. */
    data object NotLoggedIn : ConnectionState()

    /** An attempt is in flight. */
    data object Connecting : ConnectionState()

    /**
     * bookCount sets the plural in detail(): 1 gives "1 book", any other count, 0 included, gives
     * "books".
     */
    data class Connected(val bookCount: Int) : ConnectionState()

    /**
     * Produced from BadCredentials; too many failed attempts map to LockedOut instead.
     */
    data object WrongCredentials : ConnectionState()

    /** Too many failed sign-ins; the server blocks logins for a while. */
    data object LockedOut : ConnectionState()

    /** The device has no working network route at all. */
    data object Offline : ConnectionState()

    /** The server could not be reached (unknown host, refused, timed out or another I/O failure). */
    data object ServerDown : ConnectionState()

    /** HTTPS but the certificate was rejected. Distinct from down. */
    data object CertificateProblem : ConnectionState()

    /**
     * The server answered with an HTTP error [status]. 502/503/504 count as the server being down
     * behind the web server that answered.
     */
    data class ServerError(val status: Int) : ConnectionState()

    /** Something else went wrong; the message is shown. */
    data class Failed(val message: String) : ConnectionState()

    /**
     * True for any Connected, whatever bookCount, including an empty library.
     */
    val isConnected: Boolean get() = this is Connected

    /** True when the server itself is down: [ServerDown], or a [ServerError] with status 502, 503 or 504. */
    val isTransient: Boolean
        get() = when (this) {
            is ServerDown -> true
            is ServerError -> status in setOf(502, 503, 504)
            else -> false
        }

    /** Short, for a heading or a header line. */
    fun title(): String = when (this) {
        NotConfigured -> loc("No server set")
        NotLoggedIn -> loc("Not logged in")
        Connecting -> loc("Connecting…")
        is Connected -> loc("Connected")
        WrongCredentials -> loc("Login failed")
        LockedOut -> loc("Temporarily locked out")
        Offline -> loc("No internet connection")
        ServerDown -> loc("Server down")
        CertificateProblem -> loc("Certificate problem")
        is ServerError -> if (isTransient) loc("Server down") else loc("Server error")
        is Failed -> loc("Connection failed")
    }

    /** What happened and what to do about it. */
    fun detail(): String = when (this) {
        NotConfigured -> loc("Enter your calibre-web address and login.")
        NotLoggedIn -> loc("Tap Check Connection to sign in.")
        Connecting -> loc("Signing in and loading the library.")
        is Connected -> loc("Signed in. %1$@ book%2$@ in the library.", bookCount, if (bookCount == 1) "" else "s")
        WrongCredentials -> loc("The server rejected the username or password.")
        LockedOut -> loc("Too many failed sign-ins. calibre-web blocks logins for about a minute — wait, then try again.")
        Offline -> loc("This device is offline. Downloaded books remain available.")
        ServerDown -> loc("The server did not respond. It may be stopped, or the address may be wrong.")
        CertificateProblem -> loc("The server's HTTPS certificate was not accepted (expired, or issued for a different name).")
        is ServerError -> if (isTransient) {
            // A 502, 503 or 504 shares the "Server down" title with ServerDown but keeps the
            // status in the detail.
            loc("The web server answered but calibre-web behind it is not running (HTTP %1$@).", status)
        } else {
            // Every other status, such as 404 or 500, points the user at the address.
            loc("The server returned HTTP %1$@. Check the server address.", status)
        }
        is Failed -> message
    }

    /**
     * Branch order matters: SSLException and UnknownHostException are IOException subclasses, so
     * they must come before the IOException branch, or certificate failures would read as
     * ServerDown. Anything unmatched becomes Failed with the message, or toString() when the
     * message is null.
     */
    companion object {
        /**
         * Map a failure to what the user should be told.
         *
         * The app's own client errors are checked before the general [IOException] branch.
         */
        fun fromThrowable(e: Throwable): ConnectionState = when (e) {
            is CalibreClientException.BadCredentials -> WrongCredentials
            is CalibreClientException.RateLimitExceeded -> LockedOut
            is CalibreClientException.HttpStatusError -> ServerError(e.status)
            is SSLException -> CertificateProblem
            is UnknownHostException -> ServerDown
            is ConnectException, is SocketTimeoutException, is NoRouteToHostException -> ServerDown
            // A file of this computer that is missing or cannot be read is no server's failure.
            is FileNotFoundException, is FileSystemException, is java.nio.file.FileSystemException -> Failed(e.message ?: e.toString())
            is IOException -> ServerDown
            else -> Failed(e.message ?: e.toString())
        }
    }
}
