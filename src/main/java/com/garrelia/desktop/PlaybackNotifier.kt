package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.InboxSection
import com.garrelia.core.readers.ReadersNotice
import java.awt.SystemTray
import java.awt.TrayIcon
import javax.swing.SwingUtilities
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polls for new notices and shows them as a tray notification or, as a fallback,
 * an in-app banner.
 *
 * Polls every 60 seconds while the session is logged in.
 */
class PlaybackNotifier(
    private val host: LibraryController,
) {
    private val session: ReadersSession get() = host.navigationState

    private val currentBook = mutableStateOf<ReadersNotice?>(null)
    val currentNotification: ReadersNotice? get() = currentBook.value
    private var job: Job? = null

    /** Selection opened by [showNow]. */
    var state: ReaderSelectionHolder? by mutableStateOf(null)

    /** Called after [showNow] has changed the navigation. */
    var onChanged: (() -> Unit)? = null

    /** Scheduler whose reminders are shown through [showNotification]. */
    val notifier = QuizScheduler(host.scope) { showNotification(it) }

    /** Whether reminders are enabled. */
    var enabled: Boolean by mutableStateOf(host.preferences.quizReminders)
        private set

    /**
     * SystemTray.isSupported() can throw in some environments, so any failure counts as no tray.
     * The check runs only once.
     */
    private val trayAvailable: Boolean by lazy {
        runCatching { SystemTray.isSupported() }.getOrDefault(false)
    }

    /**
     * Written by showNotification and read on the AWT thread in onTrayAction. Only the latest
     * notice is kept, so a tray click opens the most recent one.
     */
    @Volatile
    private var pendingBook: ReadersNotice? = null
    private var trayIcon: TrayIcon? = null

    /** Apply the enabled flag and cancel all scheduled notifications if disabled. */
    fun applyEnabled(flag: Boolean) {
        // The preference is saved before the observable flag changes. Disabling also cancels every
        // reminder already scheduled.
        host.updatePreferences { it.withFlagEnabled(flag) }
        enabled = flag
        if (!flag) notifier.cancelAll()
    }

    /** Begin polling for new notices every 60 seconds. No-op if not logged in or already active. */
    fun startPolling() {
        // Guards against a second polling loop running at the same time.
        if (!session.isSignedIn || job?.isActive == true) return
        job = host.scope.launch {
            // The loop ends on logout or cancellation. The delay is a suspension point, so stop()
            // takes effect between polls.
            while (isActive && session.isSignedIn) {
                val remoteNotices = session.loadNotices()
                remoteNotices.forEach { showNotification(it) }
                // A failure loading device books yields an empty list, so the polling loop keeps
                // going.
                val deviceBooks = runCatching { host.loadDeviceBooks() }.getOrDefault(emptyList())
                deviceBooks.forEach { showNotification(it) }
                delay(60_000)
            }
        }
    }

    /** Stop polling and clear the current notification. */
    fun stop() {
        job?.cancel()
        job = null
        currentBook.value = null
    }

    private fun isTrayAvailable(): Boolean = trayAvailable

    /** Show a notification for the given notice, using the tray or a banner fallback. */
    fun showNotification(item: ReadersNotice) {
        when (NotifyStyleChooser.chooseStyle(isTrayAvailable())) {
            NotifyStyleChooser.NotifyStyle.tray -> {
                val trayIconLocal = createTrayIcon()
                if (trayIconLocal != null) {
                    pendingBook = item
                    trayIconLocal.displayMessage(item.getTitle(), item.getBody(), TrayIcon.MessageType.INFO)
                } else {
                    showBanner(item)
                }
            }
            NotifyStyleChooser.NotifyStyle.banner -> showBanner(item)
        }
    }

    private fun showBanner(book: ReadersNotice) {
        currentBook.value = book
        host.scope.launch {
            delay(8000)
            // Identity check: clear only if no newer banner has replaced this one. For example, if
            // A is shown at 0 s and B at 5 s, A's timer at 8 s leaves B up.
            if (currentNotification === book) {
                currentBook.value = null
            }
        }
    }

    /** Clear the current banner. */
    fun dismiss() {
        currentBook.value = null
    }

    private fun createTrayIcon(): TrayIcon? {
        // Once created, the icon is reused. A failed creation leaves it null, so the next call
        // tries again.
        trayIcon?.let { return it }
        return runCatching {
            // Uses 32 px, then 16 px. With no image it returns null, and the caller shows a banner
            // instead.
            val image = AppIcons.loadIcon(32) ?: AppIcons.loadIcon(16) ?: return null
            TrayIcon(image, Localizer.localize("Calibre Reader")).apply {
                isImageAutoSize = true
                addActionListener { onTrayAction() }
                SystemTray.getSystemTray().add(this)
            }
        }.getOrNull().also { trayIcon = it }
    }

    private fun onTrayAction() {
        val notice = pendingBook
        if (notice != null) {
            // Action listeners run on the AWT event thread, so opening the notice is queued
            // instead of run inside the listener.
            SwingUtilities.invokeLater {
                showNow(notice)
            }
        }
    }

    /** Open the selection and set the state directly. */
    fun showNow(notice: ReadersNotice) {
        currentBook.value = null
        host.scope.launch {
            // Imported files advance the index and receive pending books. No selection is built
            // for them.
            if (notice.getAction() == InboxSection.ImportedFiles) {
                if (host.currentItem != null) host.closeSession()
                host.localBookVersion++
                onChanged?.invoke()
                host.markupCache.bookReceiver.receivePendingBooks()
                return@launch
            }
            // Refresh social data so factory has fresh conversations/clubs
            when (notice.getAction()) {
                is InboxSection.Conversation -> session.refreshSocial()
                is InboxSection.Club -> session.refreshClubs()
                is InboxSection.SharedDocument -> host.sharedLinks.readerHost.refreshDocs()
                else -> {}
            }
            val friends = session.friends?.friends ?: emptyList()
            val selection = ReaderSelectionFactory.createSelection(notice.getAction(), friends, session.clubs)
            // An open item is closed before the new selection replaces state.
            if (host.currentItem != null) host.closeSession()
            state = selection?.let { ReaderSelectionHolder(it) }
            onChanged?.invoke()
        }
    }

    companion object {
        private fun DesktopPreferences.withFlagEnabled(flag: Boolean) = copy(quizReminders = flag)

    }
}
