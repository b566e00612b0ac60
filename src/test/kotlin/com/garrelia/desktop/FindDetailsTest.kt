package com.garrelia.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.client.MetadataQuery
import com.garrelia.core.client.MetadataSearchOptions
import com.garrelia.core.client.MetadataSource
import com.garrelia.core.media.MediaBookField
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.media.MediaMetadataOptions
import com.garrelia.core.media.MediaMetadataQuery
import com.garrelia.core.media.MediaTrack
import com.garrelia.core.media.mergeMetadata
import com.garrelia.core.media.presentFields
import com.garrelia.stubs.WebStandIns
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Edit Details: a book's or an album's details found online, or taken from chosen files, and saved. */
class FindDetailsTest {
    companion object {
        @JvmStatic @BeforeAll fun point() = WebStandIns.point()
        @JvmStatic @AfterAll fun restore() = WebStandIns.restore()
    }

    /**
     * JUnit 5 makes a new instance for each test by default, so each test gets its own controller.
     */
    private val controller = LibraryController()

    @Test
    fun `the catalogues' hits are ranked together as each answers, the best match first`() = runBlocking<Unit> {
        val query = MetadataQuery(title = "Moby-Dick", author = "Herman Melville")
        val options = MetadataSearchOptions(sources = listOf(MetadataSource.openLibrary, MetadataSource.googleBooks))
        // itemList starts out holding every source that has not yet answered, and the assertion
        // after the scope checks that none is left once both tasks finish.
        val state = ExpansionState(query)
        state.itemList.addAll(options.sources)
        // coroutineScope returns only after every launched child completes, so the assertions see
        // both catalogues' answers. The two tasks run side by side and share itemMap, itemList and
        // state.
        coroutineScope {
            for (source in options.sources) launch { RefreshSelectionTask(controller.metadataManager, source, query, options, state.itemMap, state.itemList, state).runSuspend(this) }
        }
        assertTrue(state.itemList.isEmpty())
        assertEquals(setOf("Open Library", "Google Books"), state.entries.map { it.sourceName }.toSet())
        // Google's "Moby-Dick" matches the title better than Open Library's "Moby-Dick: or, The Whale".
        assertEquals("Google Books", state.entries.first().sourceName)
        // The match scores are recomputed from the query and must already be in descending order,
        // so the entries stay ranked however the two answers interleave.
        val scores = state.entries.map { query.matchScore(it) }
        assertEquals(scores.sortedDescending(), scores)
    }

    @Test
    fun `an album found online names its untitled tracks, and keeps a title given by hand`() = runBlocking<Unit> {
        val manager = controller.metadataManager
        // Five tracks titled only by their numbers, 01 to 05, and a sixth titled Bonus; for it = 3
        // the file is 03.mp3 and the title is 03.
        val media = MediaInfo(MediaKind2.album, (1..5).map { MediaTrack("0$it.mp3", "0$it", number = it) } + MediaTrack("06.mp3", "Bonus", number = 6))
        val query = MediaMetadataQuery(MediaKind2.album, "Kind of Blue", "Miles Davis", 1959, media.tracks.size)
        val row = MetadataRow(query)
        val sources = listOf(com.garrelia.core.media.MetadataSource.deezer, com.garrelia.core.media.MetadataSource.musicBrainz)
        // Unlike the book search, the sources run one after the other here, and each task is
        // handed the whole sources list.
        for (source in sources) MediaCollectLambda(manager, source, query, MediaMetadataOptions(), row, sources).runSuspend(this)
        val scores = row.items.map { query.scoreAgainst(it) }
        assertEquals(scores.sortedDescending(), scores)
        // enrich fetches the full details of the top-ranked hit; presentFields must report tracks
        // for the merge below to have track titles to take.
        val found = manager.mediaMetadataClient.enrich(row.items.first(), MediaMetadataOptions())
        assertTrue(MediaBookField.tracks in presentFields(media, found))
        // Six tracks against the catalogue's five: they pair by number, and track 6 keeps its own.
        val merged = mergeMetadata(media, found, setOf(MediaBookField.tracks), keepExisting = true)
        assertEquals(listOf("So What", "Freddie Freeloader", "Blue in Green", "All Blues", "Flamenco Sketches", "Bonus"), merged.sortedTracks.map { it.title })
    }

    @Test
    fun `a chosen opf file and picture fill the form, and the save keeps them`() = runBlocking<Unit> {
        // The folder holds a single text file, so scanning it imports one new book.
        val folder = Files.createTempDirectory("details-files").toFile()
        File(folder, "keeper.txt").writeText("The light turned all night.\n")
        val before = controller.recentBooks.map { it.id }.toSet()
        BookImporter.scanFiles(controller, listOf(folder))
        // The new book is the one whose id was not there before, with any title containing Guide
        // skipped; single fails unless exactly one such book remains.
        val book = controller.recentBooks.single { it.id !in before && !it.title.contains("Guide") }
        // A version 2.0 OPF package whose metadata has only title, creator and publisher as Dublin
        // Core elements.
        val opf = File(folder, "metadata.opf").apply {
            writeText("""<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>The Keeper</dc:title><dc:creator>Ida Lamp</dc:creator><dc:publisher>Tide Press</dc:publisher></metadata></package>""")
        }
        val picture = File(folder, "front.png").apply {
            // A blank 4 by 6 PNG, which is enough for a readable picture whose bytes can be
            // compared after the save.
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", this)
        }
        // notes.xyz is neither an OPF nor a picture, so the summary is expected to have two lines,
        // the second naming it; the full summary is the failure message.
        val selection = ReadFilesToPairsTask(listOf(opf, picture, File(folder, "notes.xyz").apply { writeText("x") })).runSuspend(this)
        assertTrue(selection.buildSummary().lines().let { it.size == 2 && "notes.xyz" in it[1] }, selection.buildSummary())

        // applyOpfMetadata changes the fetched record inside apply, so source already holds the
        // OPF's title, author and publisher when the form fields below copy their starting values
        // from it.
        val source = mutableStateOf(controller.metadataManager.fetchMetadata(book).apply { applyOpfMetadata(selection.details!!.first, false) })
        val cover = selection.cover!!.first
        // LoadBookTask performs the save. It receives the title, a publisher field, the source
        // details, the authors, an empty string and the picture attached as front.jpg, and the
        // asserts then read the book back from recentBooks.
        LoadBookTask(
            controller.metadataManager, book, mutableStateOf(source.value.title), mutableStateListOf(TypedValueState("publisher", source.value.publisher)),
            source, mutableStateOf(source.value.authors), mutableStateOf(""), com.garrelia.core.client.AttachedFile("front.jpg", "image/jpeg", cover),
        ).runSuspend(this)

        val saved = controller.recentBooks.single { it.id == book.id }
        assertEquals("The Keeper", saved.title)
        assertEquals(listOf("Ida Lamp"), saved.authors)
        assertEquals("Tide Press", saved.publisher)
        // The saved cover URL is a file URI, and its bytes must equal the PNG that was chosen even
        // though it was attached under a JPEG name and type.
        assertTrue(File(URI(saved.coverURL!!)).readBytes().contentEquals(cover))
        // This removes the imported book so later tests do not see it among recentBooks.
        controller.removeBook(saved)
    }
}
