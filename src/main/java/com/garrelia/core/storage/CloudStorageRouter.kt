/*
 * Maps each CloudProvider to its storage client and uses those clients for account lookup and
 * folder listing. createProvider picks the implementation: it wraps the Google Drive and Box
 * clients in PrefixedRemoteStorage with the app key, while Dropbox and OneDrive take the key
 * directly. listSortedFiles builds its client through createProvider with an empty key, keeps only
 * folders and orders them with compareNames, which shares a single collator.
 */
package com.garrelia.core.storage

object CloudStorageRouter {

    fun createProvider(provider: CloudProvider, client: CloudApiClient, appKey: String): CloudDrive {
        return when (provider) {
            CloudProvider.dropbox -> DropboxStorage(client, appKey)
            CloudProvider.oneDrive -> OneDriveClient(client, appKey)
            CloudProvider.googleDrive -> PrefixedRemoteStorage(GoogleDriveStorage(client), appKey)
            CloudProvider.box -> PrefixedRemoteStorage(BoxStorage(client), appKey)
        }
    }

    /**
     * Fetch the account name from the given provider.
     */
    suspend fun fetchAccessToken(provider: CloudProvider, client: CloudApiClient): String? {
        // Despite its name, this returns the account's name or email from each provider's user
        // lookup, not a token.
        return when (provider) {
            CloudProvider.dropbox -> DropboxStorage(client).getAccountName()
            CloudProvider.oneDrive -> OneDriveClient(client).getUserName()
            CloudProvider.googleDrive -> GoogleDriveStorage(client).fetchUserEmail()
            CloudProvider.box -> BoxStorage(client).getCurrentUser()
        }
    }

    suspend fun listSortedFiles(
        provider: CloudProvider,
        client: CloudApiClient,
        folderPath: String,
    ): List<StorageItem> {
        val items = createProvider(provider, client, "").listChildren(folderPath)
        // Non-folder items are dropped here, so files never appear in the result.
        return items.filter { it.isFolder }.sortedWith { a, b -> compareNames(a.name, b.name) }
    }

    /**
     * Built once with the default locale at object initialisation. SECONDARY strength ignores case
     * differences but still separates accents.
     */
    private val collator: java.text.Collator =
        java.text.Collator.getInstance(java.util.Locale.getDefault()).apply { strength = java.text.Collator.SECONDARY }

    /**
     * Numeric-aware comparison that checks digits at the same position.
     */
    private fun compareNames(a: String, b: String): Int {
        val digitRegex = Regex("\\d+")
        val matchA = digitRegex.find(a)
        val matchB = digitRegex.find(b)
        // Only do numeric comparison if both have digits at the same position
        if (matchA != null && matchB != null && matchA.range.first == matchB.range.first) {
            val prefixA = a.substring(0, matchA.range.first)
            val prefixB = b.substring(0, matchB.range.first)
            if (prefixA == prefixB) {
                // BigInteger lets digit runs of any length compare without overflow.
                val numA = java.math.BigInteger(matchA.value)
                val numB = java.math.BigInteger(matchB.value)
                val cmp = numA.compareTo(numB)
                // Equal numbers, such as "07" and "7", fall through to the collator.
                if (cmp != 0) return cmp
            }
        }
        // Standard locale-aware case-insensitive comparison
        return collator.compare(a, b)
    }
}
