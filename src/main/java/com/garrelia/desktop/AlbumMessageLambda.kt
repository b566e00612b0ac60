/*
 * Imports one item as an album or an audiobook and returns nothing directly. Instead it writes a
 * localized confirmation into the shared message cell and the task's stopped state into
 * stoppedFlag, so the caller reads both after run finishes.
 */
package com.garrelia.desktop

import com.garrelia.core.export.ImportedItem
import com.garrelia.core.export.ProgressTask
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind2
import kotlin.jvm.internal.Ref

class AlbumMessageLambda(
    private val controller: LibraryController,
    private val item: ImportedItem,
    private val album: Boolean,
    private val message: Ref.ObjectRef<String?>,
    private val stoppedFlag: Ref.BooleanRef
) {
    suspend fun run(task: ProgressTask) {
        val kind = if (album) MediaKind2.album else MediaKind2.audiobook
        val s = BookImporter.importAudiobook(controller, item, kind)
        // The name returned by the import fills the placeholder of whichever sentence matches the
        // chosen kind.
        message.element = if (album) Localizer.localize("“%1\$@” is in the library as an album.", s) else Localizer.localize("“%1\$@” is in the library as an audiobook.", s)
        task.summary = message.element.orEmpty()
        stoppedFlag.element = task.stopped
    }
}
