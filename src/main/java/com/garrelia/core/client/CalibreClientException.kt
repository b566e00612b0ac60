/*
 * A sealed family of errors for Calibre server calls, which lets callers cover every case in a
 * when. Some cases pass the caller's message through unchanged, and the fixed cases build their
 * own localized message. HttpStatusError also keeps the numeric status so callers can inspect it.
 */
package com.garrelia.core.client

import com.garrelia.core.localization.Localizer

sealed class CalibreClientException(message: String) : Exception(message) {
    class ClientError(message: String) : CalibreClientException(message)
    class BadCredentials : CalibreClientException(Localizer.localize("The server rejected the username or password."))
    class AccountRestricted : CalibreClientException(Localizer.localize("This account may not do that on the server."))
    class RateLimitExceeded : CalibreClientException(Localizer.localize("Too many failed sign-ins. Wait a minute, then try again."))
    class ServerError(message: String) : CalibreClientException(message)
    class ProtocolError(message: String) : CalibreClientException(message)
    class ResponseError(message: String) : CalibreClientException(message)
    class HttpStatusError(val status: Int) : CalibreClientException(Localizer.localize("The server returned HTTP %1\$@.", status))
    class LoginPageUnreadable : CalibreClientException(Localizer.localize("The server's sign-in page could not be read."))
}
