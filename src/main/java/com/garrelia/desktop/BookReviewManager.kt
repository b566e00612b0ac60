package com.garrelia.desktop

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ReadersBookReview
import com.garrelia.core.readers.SharingStore as SharingState
import com.garrelia.core.reviews.BookReviews
import com.garrelia.core.reviews.OnlineReview
import com.garrelia.core.reviews.OnlineReviewClient
import com.garrelia.core.reviews.ReviewsKit
import com.garrelia.core.reviews.UserReview
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Library-screen review manager. Owns the review snapshot map, persists local edits via [BookReviews],
 * and (when signed in) mirrors them to the shared backend. Also serves online (third-party) reviews.
 */
class BookReviewManager(private val context: LibraryController) {
    private val reviews = BookReviews(AppDirectories.stateDir, File(AppDirectories.dataDir, "Caches"))
    val reviewState = OnlineReviewClient()
    /**
     * Re-read on every access, so a replaced scope or navigationState is picked up.
     */
    private val scope get() = context.scope
    private val session get() = context.navigationState
    private val reviewsMutex = Mutex()

    // Mirror of the stored reviews map, exposed as observable Compose state.
    private val userReviews = mutableStateMapOf<String, UserReview>().apply { putAll(reviews.reviews) }

    fun getUserReviews(): SnapshotStateMap<String, UserReview> = userReviews

    fun getUserReview(book: BookRecord): UserReview = userReviews[book.key] ?: UserReview()

    fun saveReview(review: UserReview, book: BookRecord) {
        // A null result leaves both the observable map and the backend untouched.
        val saved = reviews.saveReview(review, book) ?: return
        // A blank review is dropped from the map rather than stored, so getUserReview falls back
        // to a fresh UserReview().
        if (saved.isBlank) userReviews.remove(book.key) else userReviews[book.key] = saved

        if (session.isSignedIn) {
            // Upload errors are swallowed here; the local save has already happened.
            scope.launch { runCatching { postReview(saved, book) } }
        }
    }

    private suspend fun postReview(review: UserReview, book: BookRecord) {
        // Read the session once so the client and both sharing checks come from the same
        // navigationState.
        val session = session
        ReviewsKit.submitReview(
            client = session.client,
            work = ReviewsKit.buildReviewKey(book),
            title = book.title,
            authors = book.authors,
            rating = review.rating,
            text = review.text.trim(),
            hideFriends = !session.isVisibleRecord(book, SharingState.ShareAudience.friends),
            hideNearby = !session.isVisibleRecord(book, SharingState.ShareAudience.nearby),
        )
        // Recorded only after submitReview returns, so a failed post leaves no fetch time; a
        // review with no updatedAtMillis is stamped with the current time.
        reviews.setSharedFetchTime(book, review.updatedAtMillis ?: System.currentTimeMillis())
    }

    /** Adds [book] to the shelf; see [addAllToShelf]. */
    fun addToShelf(book: BookRecord, audience: SharingState.ShareAudience, showCoverWatermark: Boolean) =
        addAllToShelf(listOf(book), audience, showCoverWatermark)

    /** Adds [books] to the shelf and, when signed in, posts the non-blank reviews among them. */
    fun addAllToShelf(books: List<BookRecord>, audience: SharingState.ShareAudience, showCoverWatermark: Boolean) {
        if (books.isEmpty()) return
        session.setSharingRecords(books, audience, showCoverWatermark)
        if (session.isSignedIn) {
            scope.launch {
                // Blank reviews are skipped, so shelving a book never posts an empty review.
                val batch = SharingState.filterList(books) { !getUserReview(it).isBlank }
                // Stops at the first failing post; the failing book and those after it are in
                // failure.left, and are marked as not shared so that the next sync posts them.
                val failure = SharingState.forEachUntilFailure(batch) {
                    postReview(getUserReview(it), it)
                }
                if (failure != null) {
                    reviews.removeSharedFetchTimes(failure.left)
                    session.reportError(failure.error)
                }
            }
        }
        // Runs at once, without waiting for the uploads launched above.
        context.bumpRevision()
    }

    /** Posts the reviews of the library's books that are still pending upload. */
    fun syncReviews() {
        if (!session.isSignedIn) return
        scope.launch {
            // Serialises overlapping syncReviews calls so one pending set isn't posted twice at
            // once.
            reviewsMutex.withLock {
                for ((book, review) in reviews.findPendingUploads(context.getAllBooks())) {
                    // One failing book does not stop the rest.
                    runCatching { postReview(review, book) }
                }
            }
        }
    }

    /** Fetches other readers' public reviews for [book]; returns empty when signed out or on failure. */
    suspend fun fetchReaderReviews(book: BookRecord): List<ReadersBookReview> {
        if (!session.isSignedIn) return emptyList()
        return runCatching {
            ReviewsKit.fetchReviews(
                session.client, ReviewsKit.buildReviewKey(book)
            )
        }.getOrDefault(emptyList())
    }

    /** Returns the cached online reviews for [book]. */
    fun getOnlineReviews(book: BookRecord): List<OnlineReview> = reviews.cachedOnlineReviews(book).orEmpty()

    /**
     * Fetches third-party online reviews for [book]; empty when the auto-sync setting is off, the
     * cached ones when the request fails (offline, an error status).
     * Runs on IO, where the region is also resolved from the JVM default locale.
     */
    suspend fun fetchOnlineReviews(book: BookRecord): List<OnlineReview> {
        if (!context.onlineReviewsEnabled) return emptyList()
        return withContext(Dispatchers.IO) {
            val region = BookReviews.RegionResolver.resolveRegion(book, Locale.getDefault().country)
            runCatching { reviews.fetchOnlineReviews(book, reviewState, region) }.getOrElse { getOnlineReviews(book) }
        }
    }
}
