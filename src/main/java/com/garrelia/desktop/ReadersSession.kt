package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.home.ActivityLogStore
import com.garrelia.core.home.ReadingLog
import com.garrelia.core.localization.Localizer
import com.garrelia.core.localization.Localizer.localize as translate
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.BookKeyBuilder
import com.garrelia.core.readers.ClubAdminApi
import com.garrelia.core.readers.DeviceApi
import com.garrelia.core.readers.DeviceInfo
import com.garrelia.core.readers.DeviceUnlockVerifier
import com.garrelia.core.readers.FileUnlockStore
import com.garrelia.core.readers.HomeSection
import com.garrelia.core.readers.IconCache
import com.garrelia.core.readers.MessageQueue
import com.garrelia.core.readers.ConversationStore
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.NoticePoller
import com.garrelia.core.readers.OfflineQuizStore
import com.garrelia.core.readers.OfflineTracker
import com.garrelia.core.readers.OutgoingMessage
import com.garrelia.core.readers.PlaceSyncMemory
import com.garrelia.core.readers.QuizApi
import com.garrelia.core.readers.RatingsApi
import com.garrelia.core.readers.ReadersBook
import com.garrelia.core.readers.ReadersChatLimits
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersClubRequest
import com.garrelia.core.readers.ReadersClubRules
import com.garrelia.core.readers.ReadersConversationPage
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersNotice
import com.garrelia.core.readers.ReadersNotifications
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReadersProfile
import com.garrelia.core.readers.ReadersRating
import com.garrelia.core.readers.ReadersReader
import com.garrelia.core.readers.ReadersUser
import com.garrelia.core.readers.ReadersRules
import com.garrelia.core.readers.ReportReason
import com.garrelia.core.readers.RulesStore
import com.garrelia.core.readers.SharingStore
import com.garrelia.core.readers.SupportUtils
import com.garrelia.core.support.FeatureLimits
import com.garrelia.core.support.SupportKeeping
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Readers state for the desktop app: the signed-in user, the device key and token storage, and the
 * cached snapshot restored from `readers.json`.
 */
class ReadersSession(
    /** Directory this session's persisted state lives under. */
    private val storageDir: File,
    private val settings: ReadersPreferences,
    /** Readers server root; falls back to the client's own default: the `garrelia.server` property,
     *  then the `GARRELIA_SERVER` environment variable, then the built-in address. */
    serverUrl: String? = null,
    labeled: Labeled = MachineId.machineIdSource,
) {
    /**
     * This init block runs before the client below is created, so the user agent is set first.
     */
    init {
        ReadersClient.setUserAgent(describeVersion())
    }

    /** Key used to seal the device key and token on this machine; null when none is available. */
    private val sealKey: String? =
        (labeled.title ?: settings.read("readers:deviceKey.sealed")?.let { labeled.displayTitle })
            ?.let { MachineIdentity.fingerprint(it) }

    /**
     * This must be computed before startupNotice, because reconcileDeviceKey branches on it.
     */
    private val keyState: DeviceKeyState = MachineIdentity.deviceState(
        settings.read("readers:deviceKey"),
        settings.read("readers:deviceKey.sealed"),
        sealKey,
    )

    /** Notice produced while reconciling the stored device key at startup, if any. */
    private val startupNotice: String? = reconcileDeviceKey()

    private val savedStore = JsonFileStore(
        File(storageDir, "readers.json"),
        ReadersSaved.serializer(),
    ) { ReadersSaved() }

    /**
     * Kotlin runs initializers in declaration order, so this load happens after reconcileDeviceKey
     * above. A snapshot reset for a new computer is what gets restored, and loadToken below sees
     * the token entries as already reconciled.
     */
    private val savedState = savedStore.load()

    /** The Readers API client. */
    val client = ReadersClient(
        serverUrl
            ?: ReadersClient.computeDefaultBaseUrl(),
        loadToken(),
    )

    private val iconCache: IconCache = IconCache(File(storageDir, "icons")) { client }

    val messageStore: ConversationStore =
        ConversationStore(File(storageDir, "Readers/Messages"), { isSignedIn }, ::SqliteStatementRunner)

    val quizStore: OfflineQuizStore = OfflineQuizStore(File(storageDir, "daily-quiz"))

    private val noticePoller: NoticePoller = NoticePoller(File(storageDir, "notices.json"))

    val activityLog: ActivityLogStore = ActivityLogStore(File(storageDir, "activity-log.json"))

    private val rulesStore: RulesStore = RulesStore(File(storageDir, "rules.json")) { client }

    /** Restored from the saved snapshot only while a token is present. */
    var user by mutableStateOf<ReadersUser?>(if (client.token != null) savedState.user else null)

    var friends by mutableStateOf(savedState.friends)
        private set

    var conversations by mutableStateOf(savedState.conversations)
        private set

    var clubs by mutableStateOf(savedState.clubs)
        private set

    /** The clubs this reader is invited to. */
    var myClubs by mutableStateOf(savedState.invites)
        private set

    var clubRequests by mutableStateOf(savedState.clubRequests)
        private set

    /** Whether a club's chat is open; the readers' presence then shows the reader in a club. */
    var isInClubChat by mutableStateOf(false)
        private set

    /** Set by the club chat as it opens and closes (see [ReaderDisposable]). */
    fun setObserving(open: Boolean) {
        isInClubChat = open
    }

    var home by mutableStateOf(savedState.home)
        private set

    /** The readers this reader has blocked, once loaded. */
    var persons by mutableStateOf<List<ReadersPerson>?>(null)
        private set

    var notifications: ReadersNotifications? by mutableStateOf<ReadersNotifications?>(null)
        private set

    var unlockNotice by mutableStateOf(startupNotice)

    var loading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)

    var signingIn by mutableStateOf(false)
        private set

    var statusMessage by mutableStateOf<String?>(null)

    /** Email address still waiting for verification. */
    var pendingVerificationEmail by mutableStateOf<String?>(null)
        private set
    /** Email address a password-reset code was mailed to. */
    var passwordResetEmail by mutableStateOf<String?>(null)
        private set
    /** The server asks for the code it mailed before this device may sign in. */
    var deviceConfirmationPending by mutableStateOf(false)
        private set
    /** Device limit reached during sign-in, with the credentials to retry. */
    var deviceLimit by mutableStateOf<DeviceLimit?>(null)

    var lastSyncedAt by mutableStateOf<Instant?>(null)
        private set

    /**
     * The value is stored as epoch milliseconds, for example 1000 becomes 1970-01-01T00:00:01Z. It
     * is null when none was saved.
     */
    var nextPollAt by mutableStateOf(savedState.at?.let { Instant.ofEpochMilli(it) })
        private set

    private fun clientHeaders(): Map<String, String> =
        DeviceInfo.deviceParams(
            getOsArch(),
            ReadersClient.describeOs() ?: ReadersClient.getPlatform(),
            DeviceInfo.parsePlatform(),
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

    /** The code unlock this computer holds, if any. */
    internal val unlockStore = FileUnlockStore(File(storageDir, "device-unlock.json"))

    /** The lock kept on this computer, set when a code unlock that was in force is revoked. */
    internal val supportKeeping = SupportKeeping(File(storageDir, "support-lock.json"))

    /**
     * What this copy may do: a supporter's limits only while the account's support or this
     * computer's unlock carries a signed word the verifier accepts, else the free limits. A lock
     * on the account's support keeps the supporter's limits while it runs. The lock kept on this
     * computer opens nothing: once it has run out, it closes what is beyond the free limits.
     */
    val featureLimits: FeatureLimits
        get() {
            val now = Instant.now()
            val support = user?.support
            val accountUnlocked = support != null && DeviceUnlockVerifier.isLicensedAccount(
                user?.id, support.unlocked || support.lifetime, support.attestation, now,
            )
            val deviceUnlocked = unlockStore.getUnlock()?.takeIf { it.isUsable }
                ?.let { DeviceUnlockVerifier.isDeviceUnlocked(it, DeviceUnlockVerifier.deviceHash(deviceKey), now) } == true
            val lock = support?.let(SupportUtils::toSupportLock) ?: supportKeeping.lock?.takeUnless { it.isActiveAt(now) }
            return FeatureLimits.fromRules(accountUnlocked || deviceUnlocked, ReadersRules.current, lock, now)
        }


    /**
     * With SupervisorJob, one failing child coroutine does not cancel the others or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var syncRevision by mutableStateOf(0)

    var syncing by mutableStateOf(false)
        private set

    var badgeCount by mutableStateOf(0)
        private set

    /** Unread messages by chat ("friend-ID", "club-ID"). */
    val unreadCounts: Map<String, Int>
        get() = conversations.associate { "friend-${it.friend.id}" to it.unread } +
            clubs.associate { "club-${it.id}" to (it.unread ?: 0) }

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
            VaultCipher.decrypt(key, "readers:token.sealed", settings.read("readers:token.sealed"))?.let { return it }
        }
        return if (sealKey == null) settings.read("readers:token") else null
    }

    private fun saveToken(token: String?) {
        val key = sealKey
        if (key != null) {
            // A null token clears the sealed entry rather than sealing an empty value.
            settings.write("readers:token.sealed", token?.let { VaultCipher.encrypt(key, "readers:token.sealed", it) })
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
                settings.write("readers:deviceKey.sealed", VaultCipher.encrypt(key, "readers:deviceKey.sealed", plainKey))
                settings.read("readers:token")?.let {
                    settings.write("readers:token.sealed", VaultCipher.encrypt(key, "readers:token.sealed", it))
                }
                settings.write("readers:token", null)
                settings.write("readers:deviceKey", null)
                null
            }
            DeviceKeyState.Same -> {
                settings.write("readers:deviceKey", null)
                settings.write("readers:token", null)
                // Drop a sealed token that can no longer be opened.
                if (key != null && VaultCipher.decrypt(key, "readers:token.sealed", settings.read("readers:token.sealed")) == null) {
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
                // An unlock on file belongs to the computer whose code unlocked it.
                val codeOnOther = FileUnlockStore(unlockFile).getUnlock() != null
                settings.write("readers:token.sealed", null)
                settings.write("readers:token", null)
                unlockFile.delete()
                File(unlockFile.path + ".tmp").delete()
                // The snapshot is emptied only when the file already exists, so no new file is
                // created here.
                File(storageDir, "readers.json").takeIf { it.exists() }?.let { file ->
                    JsonFileStore(file, ReadersSaved.serializer()) { ReadersSaved() }.save(ReadersSaved())
                }
                File(storageDir, "place-sync.json").takeIf { it.exists() }?.let { file ->
                    val store = JsonFileStore(file, PlaceSyncMemory.serializer()) { PlaceSyncMemory() }
                    val memory = store.load()
                    // Place-sync memory gets a new random id with its counts and times zeroed and
                    // its remaining fields nulled. Only atStart and off carry over.
                    store.save(
                        memory.copy(
                            UUID.randomUUID().toString(),
                            0,
                            0L,
                            0L,
                            null,
                            memory.atStart,
                            memory.off,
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
                settings.write("readers:deviceKey.sealed", VaultCipher.encrypt(key, "readers:deviceKey.sealed", newDeviceKey()))
                SignOutMessages.newComputerMessage(hadToken, codeOnOther)
            }
            DeviceKeyState.Unavailable -> {
                // An existing plain device key is kept. A new one is generated only when none is
                // stored.
                if (settings.read("readers:deviceKey") != null) return null
                // A 36-character UUID minus its 4 hyphens gives 32 hex characters.
                settings.write("readers:deviceKey", newDeviceKey())
                // The notice appears only when there is evidence of an earlier sign-in: a sealed
                // token, or an unlock on file.
                val signedInBefore = settings.read("readers:token.sealed") != null ||
                    FileUnlockStore(unlockFile).getUnlock() != null
                if (signedInBefore) SignOutMessages.unavailableKeyMessage() else null
            }
            DeviceKeyState.Unbound -> null
        }
    }

    /** This device's key: read from the preferences, or created and stored on first use; sealed with [sealKey] when one is set. */
    private fun loadDeviceKey(): String = run {
        if (sealKey != null) {
            // When nothing sealed is stored, or unsealing yields null, a fresh id is created and
            // stored sealed. The sealed and plain keys use different preference names, so neither
            // mode reads the other's value.
            VaultCipher.decrypt(sealKey, "readers:deviceKey.sealed", settings.read("readers:deviceKey.sealed"))
                ?: newDeviceKey().also { settings.write("readers:deviceKey.sealed", VaultCipher.encrypt(sealKey, "readers:deviceKey.sealed", it)) }
        } else {
            settings.read("readers:deviceKey") ?: newDeviceKey().also { settings.write("readers:deviceKey", it) }
        }
    }

    // ---- the snapshot, the error handling and the session ----

    private val deviceName: String = describeHost()

    private val offlineTracker = OfflineTracker()
    private val headersState: MutableState<Int> = mutableStateOf(0)

    /** Messages waiting to be sent; each change bumps [headerCount], so the chats recompose. */
    val messageQueue: MessageQueue = MessageQueue(scope) { setHeaderCount(headerCount + 1) }

    fun enqueueMessage(
        content: OutgoingMessage.MessageContent,
        target: MessageTarget,
        onDone: (() -> Unit)? = null,
        block: suspend ((Double) -> Unit) -> ReadersMessage
    ): Long = messageQueue.enqueue(
        content = content,
        target = target,
        completion = onDone,
        send = { onProgress -> block(onProgress) }
    )

    private val hiddenVisible: MutableState<Boolean> = mutableStateOf(false)
    val sharingStore: SharingStore = SharingStore(File(storageDir, "readers-hidden.json"))
    private val sharingState: MutableState<Int> = mutableStateOf(0)
    private val clubsState: MutableState<Map<String, List<ReadersReader>>> = mutableStateOf(emptyMap())

    fun getHiddenVisible(): Boolean {
        return hiddenVisible.value
    }

    fun setHiddenVisible(hidden: Boolean) {
        hiddenVisible.value = hidden
    }

    val sharingVersion: Int get() = sharingState.value

    private fun setSharingVersion(value: Int) {
        sharingState.value = value
    }

    fun isVisibleRecord(book: BookRecord, share: SharingStore.ShareAudience): Boolean {
        // Read so that callers recompose when the sharing settings change.
        sharingVersion
        return sharingStore.lacks(BookKeyBuilder.buildKey(book.title, book.authors), share)
    }

    fun isSelectedRecords(books: List<BookRecord>, share: SharingStore.ShareAudience): Boolean {
        // Read for the same recomposition reason as in isVisibleRecord.
        sharingVersion
        return sharingStore.allLack(books.map { BookKeyBuilder.buildKey(it.title, it.authors) }, share)
    }

    fun setSharingRecords(
        books: List<BookRecord>,
        share: SharingStore.ShareAudience,
        visible: Boolean
    ) {
        sharingStore.updateSharing(books.map { BookKeyBuilder.buildKey(it.title, it.authors) }, share, visible)
        // Bumping the version makes every reader of sharingVersion recompose after the change.
        setSharingVersion(sharingVersion + 1)
    }

    fun getClubsState(): Map<String, List<ReadersReader>> {
        return clubsState.value
    }

    private fun setClubsState(state: Map<String, List<ReadersReader>>) {
        clubsState.value = state
    }

    suspend fun getWhoHas(book: List<BookRecord>) {
        if (!isSignedIn || book.isEmpty()) return
        // Only the first 200 books are queried; the rest get no who-has data from this call.
        val keys = book.take(200).map { BookKeyBuilder.buildKey(it.title, it.authors) }
        // On any failure the existing clubs state is left unchanged.
        val result = runCatching { client.getWhoHas(keys) }.getOrNull() ?: return
        // Map plus keeps earlier keys, and a key in the new result replaces the old list for that
        // key.
        setClubsState(getClubsState() + result)
    }

    /** Total unread count across conversations, clubs, own clubs and incoming friend requests. */
    val totalUnread: Int
        get() = conversations.sumOf { conversation -> conversation.unread } +
              clubs.sumOf { club -> club.unread ?: 0 } +
              myClubs.size +
              (friends?.incoming?.size ?: 0)

    /** The rules of the club whose rules must be agreed to before the other clubs open. */
    var clubRules by mutableStateOf<ReadersClubRules?>(null)
        private set

    /**
     * Null when there are no pending rules or their club is not in the current list.
     */
    val rulesClub: ReadersClub? get() = clubRules?.let { rules ->
        clubs.firstOrNull { club -> club.id == rules.club }
    }

    val headerCount: Int get() = headersState.value

    private fun setHeaderCount(value: Int) {
        headersState.value = value
    }

    /** Runs once after a successful sign-in. */
    private var pendingAction2: (suspend () -> Unit)? = null
    private var onRefresh: (() -> Unit)? = null
    private var callback: (() -> Unit)? = null

    private fun describeHost(): String {
        val host = runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrNull()
        // If the host lookup fails, only the OS name is used; otherwise the result looks like
        // "host (os)".
        return if (host != null) "$host (${System.getProperty("os.name")})" else System.getProperty("os.name")
    }

    private fun persistSession() {
        // A next poll time is only chosen while logged in, so a logged-out snapshot stores null.
        val nextSyncAt = if (isSignedIn) offlineTracker.choose(nextPollAt) else null
        savedStore.save(
            ReadersSaved(
                user = user,
                friends = friends,
                conversations = conversations,
                clubs = clubs,
                invites = myClubs,
                clubRequests = clubRequests,
                home = home,
                at = nextSyncAt?.toEpochMilli()
            ),
        )
        // Set after saving so the in-memory value matches what was just written.
        nextPollAt = nextSyncAt
    }

    suspend fun <T> runSuspended(block: suspend () -> T): T? {
        loading = true
        return try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops; otherwise it would be
            // shown as an error and the caller would get null.
            throw e
        } catch (e: Exception) {
            reportError(e)
            null
        } finally {
            // Runs even on cancellation or error, so the refreshing flag never stays on.
            loading = false
        }
    }

    fun reportError(e: Exception) {
        if (e is ApiException) {
            // The message is still shown after an unauthorized error clears the session.
            if (e.isUnauthorized) clearSession()
            errorMessage = e.message
        } else {
            // Falls back to the exception class name when there is no message.
            errorMessage = e.message ?: e::class.simpleName
        }
    }

    /** Runs an API read: success marks the server reachable; a failure is recorded
     *  by the offline tracker instead of being shown as an error message. */
    private suspend fun <T> runGuarded(block: suspend () -> T): T? = try {
        block().also {
            offlineTracker.clearLastOnline()
            lastSyncedAt = null
        }
    } catch (e: CancellationException) {
        // Rethrown for the same reason as in runSuspended: cancellation must not count as an
        // offline failure.
        throw e
    } catch (e: Exception) {
        // An unauthorized response ends the session first, then still counts as a failure for the
        // offline tracker.
        if (e is ApiException && e.isUnauthorized) clearSession()
        offlineTracker.recordFailure(e)
        // While offline, lastSyncedAt holds the last time the server answered; a later success
        // sets it back to null.
        lastSyncedAt = offlineTracker.lastOnline
        null
    }

    private fun applySession(token: String, user: ReadersUser?) {
        // The client gets the token before persistSession runs, so the snapshot reflects the new
        // session.
        client.token = token
        saveToken(token)
        this.user = user
        passwordResetEmail = null
        pendingVerificationEmail = null
        clubRules = null
        unlockNotice = null
        persistSession()
    }

    fun setPendingAction2(action: (suspend () -> Unit)?) {
        pendingAction2 = action
    }

    fun logout() {
        clearSession()
    }

    fun setOnRefresh(callback: (() -> Unit)?) {
        onRefresh = callback
    }

    private fun clearSession() {
        client.token = null
        saveToken(null)
        user = null
        friends = null
        conversations = emptyList()
        clubs = emptyList()
        myClubs = emptyList()
        clubRequests = emptyList()
        home = null
        persons = null
        clubRules = null
        setRatings(emptyMap())
        setClubsState(emptyMap())
        messageQueue.clearAll()
        messageStore.clearAll()
        offlineTracker.clearLastOnline()
        lastSyncedAt = null
        // Saved after all fields are cleared, so the stored snapshot holds no user data.
        persistSession()
        noticePoller.delete()
        notifications = null
        // Invoked last so the callback sees the fully cleared state.
        onRefresh?.invoke()
    }

    // ---- notifications, notices and signing up ----

    suspend fun refreshNotifications() {
        // When signed out, no request is made and the last notifications stay in place.
        if (!isSignedIn) return
        runGuarded { client.notificationSettings() }?.let { notifications = it }
    }

    suspend fun acknowledgeNotifications(updated: ReadersNotifications) {
        // Shown at once. If the update fails, the local value stays as updated; otherwise the
        // server's reply replaces it.
        notifications = updated
        runSuspended { client.updateNotificationSettings(updated) }?.let { notifications = it }
    }

    suspend fun loadNotices(): List<ReadersNotice> {
        val user = user ?: return emptyList()
        if (!isSignedIn) return emptyList()
        return try {
            noticePoller.fetchNotices(client, user.id)
        } catch (e: ApiException) {
            // An unauthorized session is handled here, but the caller still gets an empty list.
            if (e.isUnauthorized) clearSession()
            emptyList()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun signUp(name: String, email: String, password: String): Boolean {
        val registered = runSuspended { client.register(email.trim(), password, name.trim()) }
        if (registered != null) {
            pendingVerificationEmail = email.trim()
            statusMessage = Localizer.localize("A six-digit code was mailed to %1\$@. It works for 30 minutes.", email.trim())
        }
        return registered != null
    }

    /** Finishes signing up with the code mailed to [pendingVerificationEmail], and signs this device in. */
    suspend fun verifyCode(code: String): Boolean {
        // Needs the value stored by signUp; without it, no request is made.
        val email = pendingVerificationEmail ?: return false
        val result = runSuspended { client.verify(email, code.trim(), deviceName, deviceKey, clientHeaders()) }
            ?: return false
        applySession(result.first, result.second)
        // The "code was mailed" notice is done with once the code is taken.
        statusMessage = null
        refreshUser2()
        // Runs only after applySession and refreshUser2 have finished.
        pendingAction2?.invoke()
        return true
    }

    // ---- signing in ----

    suspend fun resendCode() {
        // Nothing is sent when no email is waiting for verification.
        val email = pendingVerificationEmail ?: return
        runSuspended { client.resendCode(email) }
            ?.let { errorMessage = Localizer.localize("A new code was sent to %1\$@.", email) }
    }

    suspend fun signIn(email: String, password: String, deviceCode: String? = null, overrideLimit: Boolean = false): Boolean {
        signingIn = true
        try {
            // A blank or whitespace-only device code is sent as null.
            val session = client.signIn(
                email.trim(),
                password,
                deviceName,
                deviceKey,
                deviceCode?.trim()?.takeIf { it.isNotEmpty() },
                overrideLimit,
                clientHeaders()
            )
            applySession(session.first, session.second)
        } catch (error: ApiException) {
            when (error.code) {
                "device_unconfirmed" -> {
                    deviceConfirmationPending = true
                    errorMessage = error.message
                }
                "unverified" -> {
                    // Stored trimmed so resendCode sends the same address the server saw.
                    pendingVerificationEmail = email.trim()
                    errorMessage = error.message
                }
                "too_many_devices" -> {
                    deviceConfirmationPending = false
                    // Keeps the trimmed email and the password so sign-in can be retried once a
                    // device is freed. No errorMessage is set for this case.
                    deviceLimit = DeviceLimit(error.message, email.trim(), password)
                }
                else -> errorMessage = error.message
            }
            return false
        } catch (error: Exception) {
            errorMessage = error.message
            return false
        } finally {
            // Cleared before refresh, so the signing-in flag covers only the sign-in request.
            signingIn = false
        }
        // Runs only after sign-in succeeded, since every failure path returns above. Errors thrown
        // by refresh or the after-sign-in action are not caught here.
        deviceLimit = null
        refreshUser2()
        pendingAction2?.invoke()
        return true
    }

    /** Asks the server to send a verification code to this account. */
    suspend fun requestCode(email: String): Boolean {
        val clean = email.trim()
        // Returns false when runSuspended yields null. The message does not reveal whether the
        // account exists.
        return runSuspended { client.forgotPassword(clean) }?.let {
            passwordResetEmail = clean // the code now waits in their inbox
            errorMessage = Localizer.localize("If %1\$@ has an account, a code is on its way there.", clean)
            true
        } ?: false
    }

    /** Clears an in-flight verification or device-confirmation prompt. */
    fun clearPendingState() {
        pendingVerificationEmail = null
        deviceConfirmationPending = false
    }

    // ---- the password, the icon, the heartbeat and signing out ----

    /** Called when a heartbeat reports device books. */
    private var onCancel: (() -> Unit)? = null

    /** Sets a new password with the pending code, keeping only the code's digits. */
    suspend fun changePassword(code: String, newPassword: String): Boolean {
        val email = passwordResetEmail ?: return false
        // A null result from the reset ends with false, leaving the held request waiting.
        val (session, user) = runSuspended {
            client.resetPassword(
                email, code.filter { it.isDigit() }, newPassword, deviceName, deviceKey, clientHeaders(),
            )
        } ?: return false
        applySession(session, user)
        errorMessage = Localizer.localize("Your password is changed. Other devices were signed out.")
        refreshUser2()
        // The held request runs only after the new session is applied and the user refreshed, so
        // it goes out with the fresh token.
        pendingRetry?.invoke()
        return true
    }

    /** Sends a heartbeat and returns the next interval; a failed beat still yields one, signed out gives 60. */
    suspend fun sendHeartbeat() =
        (if (!isSignedIn) 60 else
            runCatching {
                DeviceApi.sendHeartbeat(
                    client, clientHeaders(), true,
                )
            }.getOrNull().let {
                // A failed beat counts as zero device books, so the callback fires only on a
                // positive count.
                if ((it?.deviceBooks ?: 0) > 0) onCancel?.invoke()
                DeviceInfo.clampInterval(it?.every)
            })

    /** Points the heartbeat at a concrete refresh. */
    fun setRefreshCallback(action: () -> Unit) {
        onCancel = action
    }

    /** Loads icon bytes through the icon cache. */
    suspend fun downloadImage(ratio: Int, id: String) = iconCache.loadIcon(ratio, id, isSignedIn)

    suspend fun uploadIcon(bytes: ByteArray?, isMine: Boolean = false) {
        // Null bytes mean shrinking failed; nothing is uploaded.
        if (bytes == null) {
            errorMessage = Localizer.localize("That picture could not be made small enough for an icon.")
            return
        }
        val user = runSuspended { client.uploadIcon(bytes, isMine) } ?: return
        // The bytes are cached under the user id only when the returned user carries an icon.
        user.icon?.let { iconCache.saveIcon(user.id, it, bytes) }
        onUserLoaded(user)
    }

    suspend fun deleteIcon() {
        val user = runSuspended { client.deleteIcon() } ?: return
        onUserLoaded(user)
    }

    suspend fun signOut() {
        // Sign-out errors are swallowed so this device is signed out even when the server call
        // fails.
        runCatching { client.signOut() }
        logout()
    }

    suspend fun syncRules() {
        rulesStore.refresh()
    }

    suspend fun syncQuizStore() {
        if (!isSignedIn) return
        // The log is tagged with the current user's id before it is flushed.
        quizStore.setPeriodNumber(user?.id)
        quizStore.flushLog(client)
    }

    // ---- the user, home and the social lists ----

    suspend fun refreshUser2() {
        if (!isSignedIn) return
        // A null result keeps the current user, and social and clubs still refresh.
        runSuspended { client.currentUser() }?.let { user = it }
        refreshSocial()
        refreshClubs()
    }

    suspend fun refreshHome() {
        if (!isSignedIn) return
        // A failed request leaves the current home and the saved snapshot untouched; the snapshot
        // is saved only after a new home is set.
        runCatching { com.garrelia.core.readers.getHome(client) }.getOrNull()?.let {
            home = it
            persistSession()
        }
    }

    /** Whether [filter] applies to the current home. */
    fun matchesFilter(filter: HomeSection): Boolean =
        isSignedIn && home?.let { filter.hasContent(it) } == true

    suspend fun uploadReadingLog(readingLog: ReadingLog) {
        // Upload only when logged in; the days are recorded in the activity
        // log only when the upload succeeded.
        if (!isSignedIn) return
        syncQuizStore()
        val days = activityLog.activityDays(readingLog)
        // Skip the request when there are no days to send.
        if (days.isEmpty()) return
        // A failure is swallowed, so nothing is merged.
        val ackedOk = runCatching { QuizApi.postActivity(client, days) }
        if (ackedOk.isSuccess) activityLog.merge(days)
    }

    /** Books matching [filter], or an empty list when the request fails. */
    suspend fun fetchBooks(filter: HomeSection, limit: Int): List<ReadersBook> =
        runCatching { com.garrelia.core.readers.listBooks(client, filter, limit) }.getOrDefault(emptyList())

    /** Fetch the friends list and conversations. */
    suspend fun refreshSocial() {
        if (!isSignedIn) return
        // Each list is set on its own, so one failed request keeps the other, and the snapshot is
        // saved even when both fail.
        runSuspended { client.getFriends() }?.let { friends = it }
        runSuspended { client.getConversations() }?.let { conversations = it }
        persistSession()
    }

    // ---- clubs and the profile ----

    suspend fun refreshClubs() {
        if (!isSignedIn) return
        val page = runSuspended { client.getClubs() }
        // A null page leaves clubs and their rules untouched; invites and requests are still
        // fetched.
        if (page != null) {
            clubs = page.clubs
            clubRules = page.rules
        }
        runSuspended { client.getClubInvites() }?.let { myClubs = it }
        // Club requests are loaded best-effort; a failure leaves them unchanged.
        runCatching { client.getClubRequests() }.getOrNull()?.let { clubRequests = it }
        // Runs even when every fetch above yielded null, so saving never waits on a successful
        // load.
        persistSession()
    }

    suspend fun unlockClubs() {
        refreshClubs()
        if (clubRules == null) statusMessage = Localizer.localize("Thank you. All the clubs are open to you now.")
    }

    private fun onUserLoaded(user: ReadersUser) {
        this.user = user
        persistSession()
    }

    suspend fun updateDisplayName(name: String) {
        val trimmed = name.trim()
        // Whitespace-only names send no request; "  Ann " is sent as "Ann".
        if (trimmed.isEmpty()) return
        runSuspended { client.updateProfile(trimmed) }?.let { onUserLoaded(it) }
    }

    suspend fun updateTagline(tagline: String) {
        runSuspended { client.updateProfile(tagline = tagline.trim()) }?.let { onUserLoaded(it) }
    }

    /** Publishes the country the reader chose, a two-letter code. */
    suspend fun updateCountry(country: String) {
        runSuspended { client.updateCountry(country) }?.let { onUserLoaded(it) }
    }

    /** Asks to move the account to [address]; a code is mailed there, which [changeAddress] takes. */
    suspend fun requestAddressChange(address: String, password: String): Boolean {
        runSuspended { client.changeEmail(address.trim(), password) } ?: return false
        statusMessage = Localizer.localize("A six-digit code was mailed to %1\$@. It works for 30 minutes.", address.trim())
        return true
    }

    // ---- the address, the password, the account and friends ----

    /** Confirms the new address with the code mailed to it and tells the person the new one. */
    suspend fun changeAddress(address: String): Boolean {
        val user = runSuspended { client.confirmEmail(address.trim()) } ?: return false
        onUserLoaded(user)
        // The message shows user.email from the reply, not the typed address.
        statusMessage = Localizer.localize("Your address is now %1\$@. Sign in with it from now on. Your books, friends, clubs and messages all stay with your account.", user.email)
        return true
    }

    suspend fun submitCredentials(oldPassword: String, newPassword: String): Boolean {
        // Success means runSuspended gave a non-null result.
        return runSuspended { client.changePassword(oldPassword, newPassword) } != null
    }

    /**
     * Deletes the account once the server accepts the password, and then goes on to whatever the
     * person was waiting to do.
     */
    suspend fun confirmAddress(password: String): Boolean {
        // A null result returns false before runPendingAction, so the waiting action runs only
        // after a non-null reply.
        runSuspended { client.deleteAccount(password) } ?: return false
        runPendingAction()
        return true
    }

    /** The deleted account's session ends here, then the held action, if any, runs once. */
    private suspend fun runPendingAction() {
        logout()
        pendingRetry?.let { pendingRetry = null; it() }
    }

    /**
     * Cancellation is rethrown; every other Throwable is caught here, so a failed fetch gives
     * null instead of propagating.
     */
    suspend fun fetchProfile(id: Int): ReadersProfile? = try {
        client.getProfile(id)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        null
    }

    suspend fun requestFriend(address: String): Boolean {
        val name = address.trim()
        // A null from runSuspended means the call failed and skips the message and refresh; true
        // shows the friends message, false the request-sent one.
        val added = runSuspended { client.sendFriendRequestByEmail(name) } ?: return false
        statusMessage = if (added) {
            Localizer.localize("You and %1\$@ are friends now.", name)
        } else {
            Localizer.localize("Asked. If someone has an account with %1\$@, they will see your request.", name)
        }
        refreshSocial()
        return true
    }

    suspend fun requestFriendship(
        person: ReadersPerson,
        message: String,
        book: String?,
        viaHas: Boolean,
        viaClub: Boolean,
    ): Boolean {
        // A null result from runSuspended returns false before any message or refresh; otherwise
        // accepted chooses between the two messages.
        val accepted = runSuspended {
            client.sendFriendRequest(
                person.id, message, book, viaHas, viaClub
            )
        } ?: return false
        statusMessage = (
            if (accepted) Localizer.localize("You and %1\$@ are friends now.", person.name)
            else Localizer.localize("Asked %1\$@ to be friends.", person.name)
        )
        refreshSocial()
        return true
    }

    /** Remove a friend, then refresh the social data and the home view. */
    suspend fun removeFriend(person: ReadersPerson) {
        // The refreshes below run whether or not this call gives a result.
        runSuspended { client.removeFriend(person.id) }
        refreshSocial()
        refreshHome()
    }

    /** Accept an incoming friend request, then refresh. */
    suspend fun acceptInvite(requestId: Int) {
        runSuspended { client.acceptFriendRequest(requestId) }
        refreshSocial()
    }

    /** Reject an incoming friend request, then refresh. */
    suspend fun rejectInvite(requestId: Int) {
        runSuspended { client.declineFriendRequest(requestId) }
        refreshSocial()
    }

    /** Call off a friend request this reader sent, then refresh. */
    suspend fun cancelRequest(requestId: Int) {
        runSuspended { client.cancelFriendRequest(requestId) }
        refreshSocial()
    }

    // ---- blocking, reporting and the message history ----

    /** Reloads the blocked people, if signed in. */
    suspend fun refreshPersonSelection() {
        if (!isSignedIn) return
        // Without a reply the current person list is kept.
        val personList = runSuspended { client.getBlocked() } ?: return
        persons = personList
    }

    /**
     * Add [person] to your blocked list, or remove them.
     * @return false if the server's reply wasn't heard.
     */
    suspend fun setPersonBlocked(person: ReadersPerson, blocked: Boolean): Boolean {
        // A null result means no reply was heard, so local lists stay untouched and false is
        // returned.
        runSuspended { client.setBlocked(person.id, blocked) } ?: return false
        // Blocking drops that person's conversations locally before the refresh, so they vanish at
        // once. Unblocking restores nothing here; only later refreshes can bring them back.
        if (blocked) conversations = conversations.filterNot { it.friend.id == person.id }
        refreshPersonSelection()
        refreshSocial()
        return true
    }

    /**
     * Report [reportedMessage], or the profile of [person] when there is no message.
     * @return false if the server's reply wasn't heard.
     */
    suspend fun sendMessage(
        reportedMessage: ReadersMessage?,
        person: ReadersPerson,
        reason: ReportReason,
        text: String,
    ): Boolean {
        return runSuspended {
            client.submitReport(
                messageId = reportedMessage?.id,
                userId = if (reportedMessage == null) person.id else null,
                reason = reason,
                details = text.trim(),
            )
        } != null
    }

    /** Reports [person] (for [message], when given) and, with [block], blocks them once the report is heard. */
    suspend fun report(person: ReadersPerson, message: ReadersMessage?, reason: ReportReason, details: String, block: Boolean) {
        if (sendMessage(message, person, reason, details) && block) setPersonBlocked(person, blocked = true)
    }

    /** Unblocks ([remember] true) or blocks [person], then runs [after] once the server heard it. */
    suspend fun checkPersonThen(person: ReadersPerson, remember: Boolean, after: (suspend () -> Unit)?) {
        if (remember) checkPersonThenRun(this, person) { after?.invoke() }
        else verifyPersonThenRun(this, person) { after?.invoke() }
    }

    // Fetches one page of messages for [chat] and stores it off the main thread.
    // Returns the fetched page, or null on failure, when nothing is stored.
    suspend fun fetchAndStore(
        chat: MessageTarget, limit: Int?,
    ): ReadersConversationPage? {
        // Both a thrown error and a null page return before anything is stored.
        val page = try {
            client.getMessagePage(chat, limit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return null
        } ?: return null
        // The page is returned only after the store has applied it.
        withContext(Dispatchers.IO) { messageStore.applyUpdate(page, chat) }
        return page
    }

    suspend fun getMessages(target: MessageTarget): List<ReadersMessage> =
        runOnIo { messageStore.loadMessages(target) }

    suspend fun saveMessages(messages: List<ReadersMessage>, target: MessageTarget) {
        runOnIo { messageStore.saveMessages(messages, target) }
    }

    private suspend fun fetchMessages(target: MessageTarget, limit: Int): List<ReadersMessage>? =
        runCatching { client.getMessagesBefore(target, limit) }.getOrNull()

    suspend fun refreshMessages(target: MessageTarget, limit: Int = 25) {
        runOnIo {
            messageStore.syncMessages(target, limit) { fetchMessages(target, it) }
        }
    }

    suspend fun fetchCachedMessages(target: MessageTarget, limit: Int): List<ReadersMessage> =
        runOnIo { messageStore.fetchRecentMessages(target, limit) { fetchMessages(target, it) } }

    /**
     * If the database cannot be opened, this returns an empty list instead of failing.
     */
    suspend fun getLatestMessages(target: MessageTarget, limit: Int): List<ReadersMessage> =
        runOnIo { messageStore.database()?.getMessagesAfter(target, limit, 80) ?: emptyList() }

    suspend fun getMessagesPage(target: MessageTarget, limit: Int): List<ReadersMessage> =
        runOnIo { messageStore.database()?.getMessagesAround(target, limit) ?: emptyList() }

    /**
     * Store and client work runs on Dispatchers.IO so main-thread callers are not blocked; the
     * caller suspends until block finishes.
     */
    private suspend fun <T> runOnIo(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * The message is saved locally only after the remote call gives a non-null result. On null
     * this returns false and the store is left untouched.
     */
    suspend fun deliverMessage(message: ReadersMessage, target: MessageTarget): Boolean {
        runSuspended { client.recallMessage(message.id) } ?: return false
        runOnIo { messageStore.saveMessage(message, target) }
        return true
    }

    // ---- reactions, clubs and chat limits ----

    suspend fun reactToMessage(
        message: ReadersMessage,
        emoji: String,
        on: Boolean,
    ): Boolean =
        runSuspended { client.reactToMessage(emoji, on, message.id) } != null

    suspend fun fetchClub(id: Int): ReadersClub? =
        runCatching {
            client.getClub(id)
        }.getOrNull()

    suspend fun fetchChatLimits(limit: Int? = null): ReadersChatLimits? =
        runCatching {
            client.getChatLimits(limit)
        }.getOrNull()

    suspend fun searchClubs(query: String): List<ReadersClub> =
        runSuspended { client.discoverClubs(query) } ?: emptyList()

    val isSuperuser: Boolean get() =
        user?.superuser == true

    /** Joins [club] on the server, then refreshes the clubs. */
    suspend fun joinClub(club: ReadersClub): ReadersClub? {
        val joined = runGuarded { client.joinClub(club.id) }
        // Clubs are refreshed even when the join failed and null is returned.
        refreshClubs()
        return joined
    }

    /** Leaves [club] on the server, then refreshes the clubs. */
    suspend fun leaveClub(club: ReadersClub) {
        runGuarded { client.leaveClub(club.id) }
        refreshClubs()
    }

    /** Deletes [club] on the server, then refreshes the clubs. */
    suspend fun deleteClub(club: ReadersClub) {
        runGuarded { ClubAdminApi.deleteClub(client, club.id) }
        refreshClubs()
    }

    /** Deletes [club] as an administrator, then refreshes the clubs; the deleted club, or null when the call failed. */
    suspend fun removeClub(club: ReadersClub): ReadersClub? {
        runSuspended { ClubAdminApi.deleteClub(client, club.id) } ?: return null
        refreshClubs()
        return club
    }

    /** Fetches [club] again and puts the fresh copy in the club list; null when it can't be had. */
    suspend fun refreshClub(club: ReadersClub): ReadersClub? {
        val fresh = fetchClub(club.id) ?: return null
        clubs = clubs.map { if (it.id == fresh.id) fresh else it }
        return fresh
    }

    /** Asks the server for a new club; it opens once the administrators approve it. */
    suspend fun requestClub(name: String, description: String, isPrivate: Boolean): ReadersClubRequest? {
        // Name and description are trimmed before sending; the notice uses the name the server
        // returned.
        val request = runGuarded { client.createClub(name.trim(), description.trim(), !isPrivate) }
        if (request != null) {
            statusMessage = (
                Localizer.localize(
                    "Asked for \u201c%1\$@\u201d. It opens when the administrators approve it.",
                    request.name,
                )
            )
        }
        refreshClubs()
        return request
    }

    /** Withdraws a pending club request; a request already gone counts as withdrawn. */
    suspend fun withdrawRequest(request: ReadersClubRequest): Boolean {
        // A null result from runGuarded becomes false, so the request stays listed and no notice
        // is shown.
        val withdrawn = runGuarded {
            try {
                client.cancelClubRequest(request.id)
            } catch (e: ApiException) {
                // Any 404 other than "no_request" means the server lacks this endpoint.
                if (e.status == 404 && e.code != "no_request") {
                    throw ApiException(
                        404,
                        e.code,
                        Localizer.localize("Withdrawing a club asked for needs the server updated."),
                    )
                }
                // A 404 reaching here carries the "no_request" code: the request is already gone,
                // so it falls through and counts as withdrawn.
                if (e.status != 404) {
                    throw e
                }
            }
            true
        } ?: false
        if (withdrawn) {
            // The request leaves the local list at once, including when the server had already
            // dropped it.
            clubRequests = clubRequests.filter { it.id != request.id }
            // The notice appears only for a request that was still pending.
            if (request.isPending) {
                statusMessage = (Localizer.localize("Withdrew your request for \u201c%1\$@\u201d.", request.name))
            }
        }
        refreshClubs()
        return withdrawn
    }

    // ---- ratings ----

    /** The loaded ratings, keyed by book. */
    private val ratingsState: MutableState<Map<String, ReadersRating>> = mutableStateOf(emptyMap())
    val ratings: Map<String, ReadersRating>
        get() = ratingsState.value

    private fun setRatings(map: Map<String, ReadersRating>) {
        // A new map is assigned rather than mutated so the Compose state sees the change and
        // readers of ratings recompose.
        ratingsState.value = map
    }

    /** Fetches the ratings for the given books that aren't loaded yet; failures are ignored. */
    suspend fun loadRatings(keys: List<String>) {
        if (!isSignedIn) return
        val missing = keys.filter { !ratings.containsKey(it) }
        // When everything is already loaded, no request is made.
        if (missing.isEmpty()) return
        // Fetched entries override same-keyed ones, while earlier entries stay. A failed fetch
        // leaves ratings unchanged.
        runCatching { RatingsApi.fetchRatings(client, missing) }.getOrNull()?.let { setRatings(ratings + it) }
    }

    /** Sends a rating, records it in [ratings], and, when a rating, author and book are given, messages the author about it. */
    suspend fun submitRating(rating: Double?, review: String, author: ReadersPerson?, bookTitle: String?) {
        if (!isSignedIn) return
        try {
            setRatings(ratings + (review to RatingsApi.fetchRating(client, rating, review)))
        } catch (error: ApiException) {
            // A 404 means the server predates ratings; point at updating it rather than showing the raw error.
            statusMessage = (if (error.status == 404) translate("Rating books needs the Calibre Reader server updated.") else error.message)
            return
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            statusMessage = (error.message)
            return
        }
        // Tell the author separately; if this fails the rating itself already saved, so don't report an error for it.
        if (rating != null && author != null && bookTitle != null) {
            runCatching {
                client.sendMessage(ReadersRating.formatShareText(bookTitle, rating), MessageTarget.Friend(author.id))
            }
        }
    }

    data class DeviceLimit(val message: String, val email: String, val password: String)

    companion object
}

/** The device-binding states under the name the session reads them by. */
typealias DeviceKeyState = DeviceBindingState

/** The readers' session, under the names the social actions reach it by. */
typealias ReadersRepository = ReadersSession
typealias ReadersController = ReadersSession
