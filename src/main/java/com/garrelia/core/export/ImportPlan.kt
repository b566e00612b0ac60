package com.garrelia.core.export

/** The books to add to the library, each an [ImportedBook], together with the
 *  questions asked about their pictures. */
data class ImportPlan(
    /** The books, each with its files and, where it has them, a cover and a
     *  metadata file. */
    val books: List<ImportedBook> = emptyList(),
    /** The questions about the books' pictures, each with the answer it
     *  suggests. */
    val questions: List<PictureQuestion> = emptyList(),
) {
    /** This plan followed by [other]; the book indices in [other]'s questions
     *  are shifted past this plan's books. */
    fun merge(other: ImportPlan): ImportPlan {
        // Other's indices count from zero; with three books here, its book 1 becomes 4.
        val shift = books.size
        return ImportPlan(
            books + other.books,
            questions + other.questions.map { q ->
                q.copy(
                    book = q.book + shift,
                    covers = q.covers.map { it + shift },
                    guess = when (val g = q.guess) {
                        // Guessed at the other plan, its books as it counted them.
                        is PictureAnswer.CoverOf -> PictureAnswer.CoverOf(g.book + shift)
                        else -> g
                    },
                )
            }
        )
    }

    /** The books to add, with the questions about their pictures answered. */
    fun resolveBooks(answers: Map<Int, PictureAnswer> = emptyMap()): List<ImportedBook> =
        planAssignments(answers).map { it.second }

    /** The books to add, with the picture questions answered, each paired with
     *  its index in [books]. A cover picture's own book is left out and the
     *  picture becomes the cover of the book it names; a details picture's book
     *  keeps only the picture; a left-out book is dropped. */
    fun planAssignments(answers: Map<Int, PictureAnswer>): List<Pair<Int, ImportedBook>> {
        val bookAnswers = LinkedHashMap<Int, PictureAnswer>()
        // A given answer wins over the guess; if several questions name one book, the last sets
        // its answer.
        for (q in questions) bookAnswers[q.book] = answers[q.book] ?: q.guess
        val resolved = books.toMutableList()
        val skipped = LinkedHashSet<Int>()
        // Questions run in list order, so an earlier cover decision can turn a later picture back
        // into a book.
        for (q in questions) {
            when (val answer = bookAnswers[q.book]) {
                is PictureAnswer.CoverOf -> {
                    val target = answer.book
                    // A cover goes only on an existing book other than the
                    // picture's own, one that is neither left out nor kept as
                    // details nor already taken as a cover; otherwise the
                    // picture stays a book of its own.
                    val wrongTarget = bookAnswers[target].let {
                        // A target with no question maps to null, which is neither, so it may
                        // still take a cover.
                        it == PictureAnswer.LeftOut || it == PictureAnswer.Details
                    }
                    if (wrongTarget || target !in resolved.indices || target == q.book
                        || target in skipped) {
                        // Recorded as a book so that later pictures may name it as their cover.
                        bookAnswers[q.book] = PictureAnswer.Book
                        continue
                    }
                    // A book that takes a cover is no longer moved onto another as one.
                    if (bookAnswers[target] is PictureAnswer.CoverOf) {
                        bookAnswers[target] = PictureAnswer.Book
                    }
                    // A second picture naming the same target replaces the first as its cover.
                    resolved[target] = resolved[target].copy(cover = q.picture)
                    skipped += q.book
                }
                PictureAnswer.Details ->
                    resolved[q.book] = resolved[q.book].copy(files = emptyList(), cover = q.picture)
                PictureAnswer.LeftOut -> skipped += q.book
                else -> {}
            }
        }
        // Kept in [books] order, not question order; each index stays the one it had in [books].
        return resolved.indices.filter { it !in skipped }.map { it to resolved[it] }
    }
}
