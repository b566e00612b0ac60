/*
 * Turns a list of dropped files into an ImportPlan: books are grouped by lowercase file stem,
 * pictures are matched as covers or turned into picture-only books, and .opf metadata is attached
 * by stem or by fallback. Both entry points skip dot-prefixed names and funnel through groupBooks.
 * groupBooks claims covers and metadata by removing them from working lists, so no file is
 * attached twice. plan treats the whole list as one batch and reports unmatched metadata, while
 * planByFolder splits by parent directory and merges one plan per folder. Most leftover pictures
 * become their own book plus a PictureQuestion carrying a proposed default answer.
 */
package com.garrelia.core.export

import java.io.File

object ImportPlanner {

    /**
     * Result of groupBooks: the stem-grouped books, the pictures no book claimed, and the metadata
     * files (held in packages) no book claimed.
     */
    private data class Attached(
        val books: List<ImportedBook>,
        val pictures: List<File>,
        val packages: List<File>,
    )

    fun plan(files: List<File>, isBookFile: (File) -> Boolean): Chosen {
        /**
         * Names starting with a dot are dropped before any classification, so they never appear in
         * the plan or in unused.
         */
        val visible = files.filterNot { it.name.startsWith(".") }
        val metadataFiles = visible.filter(::isOpf)
        /**
         * .opf files are excluded before isBookFile is asked, so a callback that accepts them
         * still cannot make them books.
         */
        val books = visible.filter { !isOpf(it) && isBookFile(it) }
        val unrelated = visible.filter { !isOpf(it) && !isBookFile(it) }
        /**
         * Any file that is neither metadata nor a book switches to this branch. Those files are
         * offered as stem-matched pictures to the book files grouped by stem, and leftover
         * metadata is returned as unused.
         */
        if (unrelated.isNotEmpty()) {
            val grouped = groupBooks(books, unrelated, metadataFiles)
            return Chosen(assignPictures(grouped.books, grouped.pictures), grouped.packages)
        }
        /**
         * With only books and metadata, structural is false, so the single-picture-book branch in
         * planWithMetadata cannot fire here.
         */
        return planWithMetadata(books, emptyList(), metadataFiles, structural = false)
    }

    /**
     * Groups files by parent path, where files without a parent share the empty key, and folds
     * each folder's partial plan into one with ImportPlan.merge in first-seen folder order.
     * Metadata left over in a folder is dropped, because only .plan is kept.
     */
    fun planByFolder(
        files: List<File>,
        isBookFile: (File) -> Boolean,
        isPicture: (File) -> Boolean,
    ): ImportPlan =
        files
            .filterNot { it.name.startsWith(".") }
            .groupBy { it.parentFile?.path.orEmpty() }
            .entries
            .fold(ImportPlan()) { acc, (_, raw) ->
                val meta = raw.filter(::isOpf)
                val pics = raw.filter { !isOpf(it) && isPicture(it) }
                val rest = raw.filter { !isOpf(it) && !isPicture(it) }
                val books = rest.filter(isBookFile)
                // A folder without book files treats its non-cover pictures as the books and
                // offers cover or folder pictures as their covers.
                val part = if (books.isEmpty()) {
                    val picturesWithMetadata = pics.filterNot(::isCover)
                    planWithMetadata(
                        picturesWithMetadata,
                        includeExtras = pics.filter(::isCover),
                        metadata = meta,
                        structural = true,
                    ).plan
                } else {
                    val grouped = groupBooks(books, pictures = pics, meta = meta)
                    assignPictures(grouped.books, grouped.pictures)
                }
                acc.merge(part)
            }

    data class Chosen(
        val plan: ImportPlan,
        val unused: List<File>,
    )

    private fun fileStem(file: File): String = file.nameWithoutExtension.lowercase()
    private fun isCover(file: File): Boolean = fileStem(file) in setOf("cover", "folder")
    private fun isOpf(file: File): Boolean = file.extension.equals("opf", ignoreCase = true)

    private fun assignPictures(
        seedBooks: List<ImportedBook>,
        pictures: List<File>,
    ): ImportPlan {
        /**
         * books grows as pictures are appended, so books.size at each step is the index the new
         * picture book will get.
         */
        val books = seedBooks.toMutableList()
        val questions = mutableListOf<PictureQuestion>()
        /**
         * Computed once from the seed books and never updated inside the loop.
         */
        val missingCover = books.indices.filter { books[it].cover == null }
        pictures.forEach { picture ->
            val answer = when {
                isCover(picture) && missingCover.isNotEmpty() -> PictureAnswer.CoverOf(missingCover.first())
                missingCover.size == 1 && pictures.size == 1 -> PictureAnswer.CoverOf(missingCover[0])
                else -> PictureAnswer.Book
            }
            questions += PictureQuestion(books.size, picture, seedBooks.indices.toList(), false, answer)
            books += ImportedBook(listOf(picture))
        }
        return ImportPlan(books, questions)
    }

    private fun groupBooks(
        bookFiles: List<File>,
        pictures: List<File>,
        meta: List<File>,
    ): Attached {
        // Files sharing a lowercase stem, such as Dune.epub and dune.mobi, become one book.
        val groups = bookFiles.groupBy(::fileStem)
        val remainingPictures = pictures.toMutableList()
        val remainingMeta = meta.toMutableList()
        val books = groups.map { (stem, files) ->
            val cover = remainingPictures.removeFirstMatch { it.hasStem(stem) }
            val metadata = remainingMeta.removeFirstMatch { it.hasStemMatch(stem) }
            ImportedBook(files, cover, metadata)
        }.toMutableList()

        // Fallbacks apply only to a lone book. Example: Dune.epub with cover.jpg and content.opf
        // matches neither by stem. It then takes cover.jpg by its cover name and content.opf as
        // the only remaining metadata.
        if (books.size == 1) {
            var book = books[0]
            if (book.cover == null) {
                book = book.copy(cover = remainingPictures.removeFirstMatch { it.isCoverOrFolder() })
            }
            if (book.metadata == null) {
                val meta = remainingMeta.removeFirstMatch { it.isMetadata() }
                    ?: if (remainingMeta.size == 1) remainingMeta.removeAt(0) else null
                book = book.copy(metadata = meta)
            }
            books[0] = book
        }

        return Attached(books, remainingPictures, remainingMeta)
    }

    private fun planWithMetadata(
        bookFiles: List<File>,
        includeExtras: List<File>,
        metadata: List<File>,
        structural: Boolean,
    ): Chosen {
        val files = groupBooks(bookFiles, includeExtras, metadata)
        val books = files.books.toMutableList()
        val metadataLeftovers = files.packages.toMutableList()
        val firstPicture = files.pictures.firstOrNull()

        // A folder with no books but a picture and metadata becomes one book made of that picture.
        if (books.isEmpty() && structural && firstPicture != null && metadataLeftovers.isNotEmpty()) {
            // A metadata.opf stem is preferred; otherwise the first leftover is taken, and the
            // rest are returned as unused.
            val preferredIndex = metadataLeftovers.indexOfFirst { fileStem(it) == "metadata" }
            val rootMetadata = if (preferredIndex >= 0) metadataLeftovers.removeAt(preferredIndex) else metadataLeftovers.removeAt(0)
            return Chosen(
                ImportPlan(
                    books = listOf(ImportedBook(listOf(firstPicture), metadata = rootMetadata)),
                    questions = listOf(
                        PictureQuestion(0, firstPicture, emptyList(), true, PictureAnswer.Details),
                    ),
                ),
                metadataLeftovers,
            )
        }

        val questions = mutableListOf<PictureQuestion>()
        // Only single-file books get a question, and only if another book exists to merge into or
        // metadata is attached.
        books.indices.forEach { index ->
            if (books[index].files.size != 1) return@forEach
            val targets = books.indices.filterNot { it == index }
            val usesMetadata = books[index].metadata != null
            if (targets.isNotEmpty() || usesMetadata) {
                questions += PictureQuestion(index, books[index].files[0], targets, usesMetadata, PictureAnswer.Book)
            }
        }
        val startingCount = books.size
        // With no books, leftover pictures get no book or question and are not returned.
        if (startingCount > 0) {
            files.pictures.forEach { picture ->
                questions += PictureQuestion(books.size, picture, (0 until startingCount).toList(), false, PictureAnswer.CoverOf(0))
                books += ImportedBook(listOf(picture))
            }
        }
        return Chosen(ImportPlan(books, questions), metadataLeftovers)
    }

    /**
     * Removes and returns the first match, or null if none matches; the removal is what stops one
     * picture or metadata file from being claimed by two books.
     */
    private fun <T> MutableList<T>.removeFirstMatch(predicate: (T) -> Boolean): T? {
        val index = indexOfFirst(predicate)
        return if (index < 0) null else removeAt(index)
    }

    private fun File.hasStem(stem: String): Boolean = fileStem(this) == stem
    private fun File.hasStemMatch(stem: String): Boolean = fileStem(this) == stem
    private fun File.isCoverOrFolder(): Boolean = fileStem(this) in setOf("cover", "folder")
    private fun File.isMetadata(): Boolean = fileStem(this) == "metadata"
}
