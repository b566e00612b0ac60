/*
 * Maps each supported cloud storage service to its OAuth 2.0 authorize and token endpoints,
 * requested scopes, API hosts and redirect URI, each computed by a getter that switches on the
 * constant. The redirect URI and whether a client secret is needed also depend on the Platform
 * passed in.
 */
package com.garrelia.core.storage

enum class CloudProvider(val displayName: String) {
    dropbox("Dropbox"),
    googleDrive("Google Drive"),
    oneDrive("OneDrive"),
    box("Box");

    val authorizeUrl: String get() = when (this) {
        dropbox -> "https://www.dropbox.com/oauth2/authorize"
        googleDrive -> "https://accounts.google.com/o/oauth2/v2/auth"
        oneDrive -> "https://login.microsoftonline.com/common/oauth2/v2.0/authorize"
        box -> "https://account.box.com/api/oauth2/authorize"
    }

    val tokenUrl: String get() = when (this) {
        dropbox -> "https://api.dropboxapi.com/oauth2/token"
        googleDrive -> "https://oauth2.googleapis.com/token"
        oneDrive -> "https://login.microsoftonline.com/common/oauth2/v2.0/token"
        box -> "https://api.box.com/oauth2/token"
    }

    /**
     * Scopes are one space-separated string per provider; Box yields null instead of a scope list.
     */
    val scopes: String? get() = when (this) {
        dropbox -> "files.metadata.read files.content.read files.content.write account_info.read"
        googleDrive -> "https://www.googleapis.com/auth/drive"
        oneDrive -> "Files.ReadWrite Files.ReadWrite.All offline_access User.Read"
        box -> null
    }

    val isBox: Boolean get() = this == box

    /**
     * True for Box on every platform and for Google Drive only on desktop; for example, oneDrive
     * on desktop gives false.
     */
    fun needsClientSecret(platform: Platform): Boolean =
        isBox || (platform == Platform.desktop && this == googleDrive)

    val hosts: Set<String> get() = when (this) {
        dropbox -> setOf("api.dropboxapi.com", "content.dropboxapi.com")
        googleDrive -> setOf("www.googleapis.com", "oauth2.googleapis.com")
        oneDrive -> setOf("graph.microsoft.com", "login.microsoftonline.com")
        box -> setOf("api.box.com", "upload.box.com")
    }

    fun getRedirectUri(platform: Platform, localInteropPath: String): String = when (platform) {
        Platform.android -> {
            if (this == googleDrive) "com.garrelia.app:/oauth2redirect"
            else "calibrewebreader://oauth/$name"
        }
        Platform.desktop -> when (this) {
            dropbox, box -> "http://127.0.0.1:51852/oauth/$name"
            googleDrive, oneDrive -> "http://127.0.0.1/oauth/$name"
        }
    }
}
