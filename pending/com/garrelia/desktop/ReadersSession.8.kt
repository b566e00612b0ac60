package com.garrelia.desktop

import java.io.File

/**
 * cookieStore's default reads dataDir and sealKey, so both must stay declared before it.
 */
class ReadersSession(
    dataDir: File,
    private val settings: ReadersPreferences = ReadersPreferences(),
    private val sealKey: String = "calibre-reader",
    private val cookieStore: ReadersCookieStore = ReadersCookieStore(dataDir, sealKey),
    private val onAfterSnapshotSaved: (ReadersSnapshot) -> Unit = {},
) {
    val libraryUuid: String

    suspend fun loadUserWithProfile(force: Boolean) {
        // updateUser runs only on a non-null result; a null result updates nothing.
        callOrNull { client().sendMessage(getBookRecommendations = force) }?.let(::updateUser)
    }

    suspend fun loadUserWithFriends(force: Boolean) {
        callOrNull { client().sendMessage(getUserRecommendations = force) }?.let(::updateUser)
    }

    suspend fun loadUserWithMessages(force: Boolean) {
        callOrNull { client().sendMessage(getMessages = force) }?.let(::updateUser)
    }

    suspend fun loadUserByName(name: String) {
        callOrNull { client().getUserByName(name) }?.let(::updateUser)
    }

    suspend fun loadUserByTrimmedName(name: String?) {
        // Blank or missing input is sent as null.
        callOrNull { client().getUserByOptionalName(name?.trim()?.ifEmpty { null }) }?.let(::updateUser)
    }

    // Email is trimmed but the password is sent as typed; true only when the call yields a
    // non-null result.
    suspend fun verifyLogin(email: String, password: String): Boolean =
        callOrNull { client().login(email.trim(), password) } != null

}
