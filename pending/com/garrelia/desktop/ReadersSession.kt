package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.home.ActivityLogStore
import com.garrelia.core.readers.ClientHeaders
import com.garrelia.core.readers.DeviceUnlockStore
import com.garrelia.core.readers.HiddenReadersStore
import com.garrelia.core.readers.IconCache
import com.garrelia.core.readers.MessageStore2
import com.garrelia.core.readers.NoticePoller
import com.garrelia.core.readers.OfflineQuizStore
import com.garrelia.core.readers.PlaceSyncMemory
import com.garrelia.core.readers.ReadersCache
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersClubRequest
import com.garrelia.core.readers.ReadersConversation
import com.garrelia.core.readers.ReadersFriends
import com.garrelia.core.readers.ReadersHome
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReadersUser
import com.garrelia.core.readers.RulesStore
import com.garrelia.core.readers.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * Readers state for the desktop app: the signed-in user, the device key and token storage, and the
 * cached snapshot restored from `readers.json`.
 */
class ReadersSession(
    /** Directory this session's persisted state lives under. */
    private val storageDir: File,
    private val settings: ReadersPreferences,
    /** Readers server root; falls back to the `garrelia.server` property, then the
     *  `CALIBRE_READER_SERVER` environment variable, then the built-in default. */
    serverUrl: String? = null,
    labeled: Labeled = MachineId.labeled(),
) {
    /**
     * This init block runs before the client below is created, so the user agent is set first.
     */
    init {
        ReadersClient.setUserAgent(VersionInfo.describeVersion())
    }

    /** Key used to seal the device key and token on this machine; null when none is available. */
    private val sealKey: String? =
        (labeled.primaryId() ?: settings.read("readers:deviceKey.sealed")?.let { labeled.fallbackId() })
            ?.let { DeviceKeys.sealKey(it) }

    /**
     * This must be computed before startupNotice, because reconcileDeviceKey branches on it.
     */
    private val keyState: DeviceKeyState = DeviceKeys.state(
        settings.read("readers:deviceKey"),
        settings.read("readers:deviceKey.sealed"),
        sealKey,
    )

    /** Notice produced while reconciling the stored device key at startup, if any. */
    private val startupNotice: String? = reconcileDeviceKey()

    private val savedStore = JsonFileStore(
        File(storageDir, "readers.json"),
        ReadersSaved.serializer(),
    ) { defaultSaved() }

    /**
     * Kotlin runs initializers in declaration order, so this load happens after reconcileDeviceKey
     * above. A snapshot reset for a new computer is what gets restored, and loadToken below sees
     * the token entries as already reconciled.
     */
    private val savedState = savedStore.load()

    /** The Readers API client. */
    val client = ReadersClient(
        serverUrl
            ?: System.getProperty("garrelia.server")?.trim()?.takeIf { it.isNotEmpty() }
            ?: System.getenv("CALIBRE_READER_SERVER")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "https://readers.example:8099",
        loadToken(),
    )

    private val iconCache: IconCache = IconCache(File(storageDir, "icons")) { iconSource() }

    val messageStore: MessageStore2 =
        MessageStore2(File(storageDir, "Readers/Messages"), { canUseMessages() }, ::onMessageStoreChanged)

    val quizStore: OfflineQuizStore = OfflineQuizStore(File(storageDir, "daily-quiz"))

    private val noticePoller: NoticePoller = NoticePoller(File(storageDir, "notices.json"))

    val activityLog: ActivityLogStore = ActivityLogStore(File(storageDir, "activity-log.json"))

    private val rulesStore: RulesStore = RulesStore(File(storageDir, "rules.json")) { rulesClient() }

    /** Restored from the saved snapshot only while a token is present. */
    var user by mutableStateOf<ReadersUser?>(if (client.token != null) savedState.user else null)

    var friends by mutableStateOf(savedState.friends)
        private set

    var conversations by mutableStateOf(savedState.conversations)
        private set

    var clubs by mutableStateOf(savedState.clubs)
        private set

    var discoverClubs by mutableStateOf(savedState.discoverClubs)
        private set

    var clubRequests by mutableStateOf(savedState.clubRequests)
        private set

    var home by mutableStateOf(savedState.home)
        private set

    var persons by mutableStateOf<List<ReadersPerson>?>(null)
        private set

    var unlockNotice by mutableStateOf(startupNotice)

    var loading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var signingIn by mutableStateOf(false)
        private set

    var prompt by mutableStateOf<Prompt?>(null)

    var statusMessage by mutableStateOf<String?>(null)

    private val readersCache = ReadersCache()

    var lastSyncedAt by mutableStateOf<Instant?>(null)
        private set

    /**
     * The value is stored as epoch milliseconds, for example 1000 becomes 1970-01-01T00:00:01Z. It
     * is null when none was saved.
     */
    var nextPollAt by mutableStateOf(savedState.nextPollAt?.let { Instant.ofEpochMilli(it) })
        private set

    private fun clientHeaders(): Map<String, String> =
        ClientHeaders.build(
            VersionInfo.version(),
            ReadersClient.getPlatform(),
            ClientHeaders.language(),
        )

    /**
     * Both are required, so clearing the token alone counts as signed out, even while user is
     * still set.
     */
    val isSignedIn: Boolean
        get() = user != null && client.token != null

    /**
     * This is read on first use, by which time reconcileDeviceKey has already rewritten the stored
     * key entries.
     */
    val deviceKey: String by lazy { loadDeviceKey() }

    var club by mutableStateOf<ReadersClub?>(null)
        private set

    /**
     * With SupervisorJob, one failing child coroutine does not cancel the others or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var syncRevision by mutableStateOf(0)
        private set

    private val syncScheduler = SyncScheduler(scope) { onSyncDue() }

    var syncing by mutableStateOf(false)
        private set

    private val hiddenReaders = HiddenReadersStore(File(storageDir, "readers-hidden.json"))

    var badgeCount by mutableStateOf(0)
        private set

    var unreadCounts by mutableStateOf<Map<String, Int>>(emptyMap())
        private set

    private var pendingRetry: (suspend () -> Unit)? = null

    private var pendingAction: (() -> Unit)? = null

    var pendingClubId by mutableStateOf<String?>(null)
        private set

    private var pendingCallback: (() -> Unit)? = null

    var readMarks by mutableStateOf<Map<String, Long>>(emptyMap())
        private set

    /** A random 32-character hex id. */
    private fun newDeviceKey(): String = UUID.randomUUID().toString().replace("-", "")

    /** The stored token: sealed when a seal key exists, plain only when it does not. */
    private fun loadToken(): String? {
        // When a seal key exists, only the sealed token counts. A plain "readers:token" is
        // ignored, and an entry that fails to unseal yields null.
        sealKey?.let { key ->
            Sealer.unseal(key, "readers:token.sealed", settings.read("readers:token.sealed"))?.let { return it }
        }
        return if (sealKey == null) settings.read("readers:token") else null
    }

    private fun saveToken(token: String?) {
        val key = sealKey
        if (key != null) {
            // A null token clears the sealed entry rather than sealing an empty value.
            settings.write("readers:token.sealed", token?.let { Sealer.seal(key, "readers:token.sealed", it) })
        } else {
            settings.write("readers:token", token)
        }
    }

    /** Brings the stored device key and token in line with [keyState]; returns a notice to show, if any. */
    private fun reconcileDeviceKey(): String? {
        val unlockFile = File(storageDir, "device-unlock.json")
        val key = sealKey
        return when (keyState) {
            // The plain key and token move into sealed entries. The sealed copies are written
            // before the plain ones are cleared.
            DeviceKeyState.Adopted -> {
                // Without a seal key, the plain values are left as they are.
                if (key == null) return null
                val plainKey = settings.read("readers:deviceKey") ?: return null
                settings.write("readers:deviceKey.sealed", Sealer.seal(key, "readers:deviceKey.sealed", plainKey))
                settings.read("readers:token")?.let {
                    settings.write("readers:token.sealed", Sealer.seal(key, "readers:token.sealed", it))
                }
                settings.write("readers:token", null)
                settings.write("readers:deviceKey", null)
                null
            }
            DeviceKeyState.Same -> {
                settings.write("readers:deviceKey", null)
                settings.write("readers:token", null)
                // Drop a sealed token that can no longer be opened.
                if (key != null && Sealer.unseal(key, "readers:token.sealed", settings.read("readers:token.sealed")) == null) {
                    settings.write("readers:token.sealed", null)
                }
                null
            }
            // A fresh key state keeps no plain token from before.
            DeviceKeyState.Fresh -> {
                settings.write("readers:token", null)
                null
            }
            DeviceKeyState.NewComputer -> {
                if (key == null) return null
                // This is measured before the token entries are cleared below, so the notice can
                // tell whether a token existed.
                val hadToken = settings.read("readers:token.sealed") != null || settings.read("readers:token") != null
                val wasSignedIn = DeviceUnlockStore(unlockFile).load()?.wasSignedIn ?: false
                settings.write("readers:token.sealed", null)
                settings.write("readers:token", null)
                unlockFile.delete()
                File(unlockFile.path + ".tmp").delete()
                // The snapshot is emptied only when the file already exists, so no new file is
                // created here.
                File(storageDir, "readers.json").takeIf { it.exists() }?.let { file ->
                    JsonFileStore(file, ReadersSaved.serializer()) { blankSaved() }.save(ReadersSaved())
                }
                File(storageDir, "place-sync.json").takeIf { it.exists() }?.let { file ->
                    val store = JsonFileStore(file, PlaceSyncMemory.serializer()) { defaultPlaceSyncMemory() }
                    val memory = store.load()
                    // Place-sync memory gets a new random id with its counts and times zeroed and
                    // its remaining fields nulled. Only syncEnabled and syncTarget carry over.
                    store.save(
                        memory.copy(
                            UUID.randomUUID().toString(),
                            0,
                            0L,
                            0L,
                            null,
                            memory.syncEnabled,
                            memory.syncTarget,
                            null,
                            null,
                            null,
                            null,
                        ),
                    )
                }
                settings.write("readers:deviceKey", null)
                // The old device key is replaced by a newly generated one, stored sealed under
                // this machine's key.
                settings.write("readers:deviceKey.sealed", Sealer.seal(key, "readers:deviceKey.sealed", newDeviceKey()))
                NewComputerNotice.message(hadToken, wasSignedIn)
            }
            DeviceKeyState.Unavailable -> {
                // An existing plain device key is kept. A new one is generated only when none is
                // stored.
                if (settings.read("readers:deviceKey") != null) return null
                // A 36-character UUID minus its 4 hyphens gives 32 hex characters.
                settings.write("readers:deviceKey", newDeviceKey())
                // The notice appears only when there is evidence of an earlier sign-in: a sealed
                // token, or an unlock record marked signed in.
                val signedInBefore = settings.read("readers:token.sealed") != null ||
                    DeviceUnlockStore(unlockFile).load()?.wasSignedIn == true
                if (signedInBefore) UnavailableKeyNotice.message() else null
            }
            DeviceKeyState.Unbound -> null
        }
    }

    companion object
}
