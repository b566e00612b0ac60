package com.garrelia.core.storage

import com.garrelia.core.localization.Localizer

/** Everything remote storage can refuse us for. */
sealed class StorageError(message: String) : Exception(message) {

    /** The password would travel unencrypted beyond the local network. */
    class InsecureConnectionError : StorageError(
        "Beyond your own network, the password is sent only over an encrypted connection: use https or ftps.",
    )

    /** A remote has no such folder or file. */
    class NotOnStorageError(path: String) :
        StorageError(if (path.isEmpty()) "That folder is not on the storage." else "$path is not on the storage.")

    /** The remote folder cannot be written by the app. */
    class CannotWriteError : StorageError(Localizer.localize("The app cannot write to this storage."))

    /** The storage answered, but refused the request. */
    class RefusedError(val reason: String) : StorageError("The storage refused: $reason")

    /** The storage refused the user name or the password. */
    class BadCredentialsError : StorageError("The storage refused the user name or password.")

    /** The storage could not be reached at all. */
    class UnreachableError(why: String) : StorageError("The storage could not be reached: $why")

    /**
     * The account works, but the app was not granted write access there.
     * [service] is the service's name.
     */
    class WritePermissionError(service: String) :
        StorageError(
            Localizer.localize(
                "%1\$@ did not let the app write. Allow your app to write files there (in its settings on %2\$@'s site), then sign in again in Settings.",
                service, service,
            ),
        )
}
