/*
 * Resolves a spoken query to books from a serializable list of library entries. findBooks
 * normalizes the query, splits off a trailing author clause only when its words match some library
 * author, then scores every title by exact, prefix, token-overlap or substring match and ranks the
 * hits. searchBooks calls findBooks twice, listenable books first and then readable ones, and
 * merges them by listID. lastBook picks the most recent eligible book from a progress map. The
 * companion helpers are string functions shared by all of these paths.
 */
package com.garrelia.core.siri

import com.garrelia.core.reader.LanguageCodes
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Book list used to resolve spoken titles and authors to books.
 */
@Serializable
data class SpokenLibrary(
   val books: List<SpokenBook> = emptyList(),
) {
   companion object {
      private val json: Json = Json {
         ignoreUnknownKeys = true
         explicitNulls = false
      }

      /**
       * Decomposes with NFKD, drops non-spacing marks and recomposes, then lowercases, turns every
       * character that is neither a letter, mark, number nor colon into a space, and collapses the
       * spaces; for example "Dune : Messiah!" becomes "dune: messiah" and "Café" becomes "cafe".
       */
      fun normalizeTitle(s: String): String {
         val noMarks = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFKD)
            .let { input ->
               var out = StringBuilder()
               var i = 0
               while (i < input.length) {
                  val cp = input.codePointAt(i)
                  if (Character.getType(cp) != Character.NON_SPACING_MARK.toInt()) {
                     out.appendCodePoint(cp)
                  }
                  i += Character.charCount(cp)
               }
               out.toString()
            }
            .let { java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFC) }
         val lowered = noMarks.lowercase()
         val mapped = StringBuilder()
         var i = 0
         while (i < lowered.length) {
            val cp = lowered.codePointAt(i)
            // Colons are kept so that subtitle boundaries survive for the "$q:" prefix test in
            // findBooks.
            if (cp.isWordCodePoint() || cp == ':'.code) mapped.appendCodePoint(cp) else mapped.append(' ')
            i += Character.charCount(cp)
         }
         return mapped.toString()
            .split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .replace(" :", ":")
            .trim(':', ' ')
      }

      /**
       * Keeps only the primary subtag, so "en-US" gives "en" and "eng_GB" gives "eng", which is
       * then mapped by LanguageCodes.toIso1 or kept as is when that returns null.
       */
      fun normalizeLangCode(s: String): String {
         val low = s.lowercase()
         val head = low.split('-', '_').firstOrNull() ?: ""
         return if (head.length == 3) LanguageCodes.toIso1(head) ?: head else head
      }

      private fun Int.isWordCodePoint(): Boolean {
         // Letters, marks and numbers: Unicode general categories 1 (UPPERCASE_LETTER) to 11 (OTHER_NUMBER).
         val t = Character.getType(this)
         return t in Character.UPPERCASE_LETTER..Character.OTHER_NUMBER
      }

      /**
       * Expects normalized input (lowercase, single spaces); only the first matching article is
       * removed, and a bare "the" is left unchanged because it lacks the trailing space.
       */
      private fun stripLeadingArticle(s: String): String {
         val articles = listOf("the ", "a ", "an ", "der ", "die ", "das ", "le ", "la ", "les ", "el ", "il ")
         for (a in articles) {
            if (s.startsWith(a)) return s.removePrefix(a)
         }
         return s
      }

      /**
       * Colons count as spaces; inside each word, CJK and Hangul characters become
       * single-character tokens, while runs of other characters stay whole, so "ab漢cd" yields
       * {"ab", "漢", "cd"}. The result is a set, so repeated words collapse.
       */
      fun tokenize(s: String): Set<String> {
         val words = s.replace(':', ' ')
            .split(' ')
            .filter { it.isNotEmpty() }
         val out = mutableSetOf<String>()
         for (w in words) {
            val cjkBuf = StringBuilder()
            var i = 0
            while (i < w.length) {
               val cp = w.codePointAt(i)
               // CJK (U+2E80..U+9FFF) and Hangul syllables (U+AC00..U+D7AF) become one token per character.
               val cjk = cp in 0x2E80 until 0xA000 || cp in 0xAC00 until 0xD7B0
               if (cjk) {
                  if (cjkBuf.isNotEmpty()) {
                     out.add(cjkBuf.toString()); cjkBuf.clear()
                  }
                  out.add(String(intArrayOf(cp), 0, 1))
               } else {
                  cjkBuf.appendCodePoint(cp)
               }
               i += Character.charCount(cp)
            }
            if (cjkBuf.isNotEmpty()) out.add(cjkBuf.toString())
         }
         return out
      }
   }

   /**
    * Returns the book with the most recent timestamp that is not in [skip] and
    * can be listened to when [siteMode] is set, or read otherwise.
    */
   fun lastBook(
      siteMode: Boolean,
      readingProgress: Map<String, Long>,
      listeningProgress: Map<String, Long>,
      skip: Set<String>,
   ): SpokenBook? {
      // Listening timestamps rank books in siteMode, reading timestamps otherwise.
      val timestamps = if (siteMode) listeningProgress else readingProgress
      val byBookId = LinkedHashMap<String, SpokenBook>()
      // putIfAbsent keeps the first library entry when several share a bookId.
      for (b in books) byBookId.putIfAbsent(b.bookId, b)
      val sortedKeys = timestamps.entries.sortedByDescending { it.value }
      // Ids missing from the library, skipped ids and books lacking the needed capability are
      // passed over, so the next most recent one is tried.
      for ((bookId, _) in sortedKeys) {
         if (bookId in skip) continue
         val b = byBookId[bookId] ?: continue
         if (siteMode && !b.canListen) continue
         if (!siteMode && !b.canRead) continue
         return b
      }
      return null
   }

   /**
    * Two-tier search: matches that can be listened to come first, then
    * readable matches not already listed, at most 8 in total.
    */
   fun searchBooks(query: String, languageTags: List<String>): List<SpokenBook> {
      val canListen = findBooks(query, canListen = true, languageTags = languageTags)
      val canRead = findBooks(query, canListen = false, languageTags = languageTags)
      // A readable match is dropped when a listenable match with the same listID is already
      // present; each findBooks call is itself capped at its default of 8.
      val audioKeys = canListen.map { it.listID }.toSet()
      val combined = canListen + canRead.filter { it.listID !in audioKeys }
      return combined.take(8)
   }

   /**
    * Scores book titles against [query]; a trailing "by <author>" clause that
    * names a library author raises or lowers the score. Sorted descending by
    * score; ties broken by preferring books tagged with one of [languageTags],
    * then library order.
    */
   fun findBooks(
      query: String,
      canListen: Boolean? = null,
      considerationCount: Int = 8,
      languageTags: List<String> = emptyList(),
   ): List<SpokenBook> {
      val tags = languageTags.map { normalizeLangCode(it) }.toSet()

      val (rawTitle, rawAuthorQuery) = run {
         val normalizedQuery = normalizeTitle(query)
         var title = normalizedQuery
         var author = ""
         // Tokens from every author in the library decide whether a trailing clause really names
         // an author.
         val libraryAuthorTokens = tokenize(
            normalizeTitle(books.flatMap { it.authors }.joinToString(" "))
         )
         // Separators are tried in this order, using the last occurrence of each; with Tolstoy in
         // the library, "anna karenina by tolstoy" gives title "anna karenina" and author
         // "tolstoy", while "el amor de los dias" stays whole unless "los" or "dias" is an author
         // token.
         for (sep in listOf(" by ", " von ", " de ", " par ", " di ", " van ")) {
            val idx = normalizedQuery.lastIndexOf(sep)
            if (idx <= 0) continue
            val maybe = normalizedQuery.substring(idx + sep.length)
            if (tokenize(maybe).intersect(libraryAuthorTokens).isEmpty()) continue
            author = maybe
            title = normalizedQuery.substring(0, idx)
            break
         }
         title to author
      }

      val q = stripLeadingArticle(rawTitle)
      if (q.isEmpty()) return emptyList()
      val qTokens = tokenize(q)
      // Counting code points keeps the four-character thresholds below meaningful for CJK queries.
      val qCpCount = q.codePointCount(0, q.length)

      val scored = buildList {
         books.forEachIndexed { i, b ->
            if (canListen != null) {
               if (canListen && !b.canListen) return@forEachIndexed
               if (!canListen && !b.canRead) return@forEachIndexed
            }
            val title = stripLeadingArticle(normalizeTitle(b.title))
            if (title.isEmpty()) return@forEachIndexed

            var s = 0.0
            // Scores: 100 for an exact match, 85 when one side is a word prefix of the other or
            // the query precedes a subtitle colon ("dune" against "dune messiah"), otherwise
            // Jaccard overlap. For example, {war, peace} against {war, and, peace} gives 2/3, so
            // 40 + 26.7 = 66.7.
            when {
               title == q -> s = 100.0
               title.startsWith("$q ") || q.startsWith("$title ") || title.startsWith("$q:") -> s = 85.0
               else -> {
                  val tTokens = tokenize(title)
                  val overlap = tTokens.intersect(qTokens).size.toDouble()
                  val union = tTokens.union(qTokens).size.coerceAtLeast(1)
                  val j = overlap / union
                  val qFrac = overlap / qTokens.size.coerceAtLeast(1)
                  s = when {
                     j >= 0.5 -> 40.0 + 40 * j
                     // All query tokens appear in the title but the overlap is below half, as with
                     // "peace" against "war and peace" (j = 1/3), so the score is 45.
                     qFrac == 1.0 && qCpCount >= 4 -> 45.0
                     else -> 0.0
                  }
                  // Substring fallback, for example "hobb" inside "hobbit".
                  if (s == 0.0 && qCpCount >= 4 && title.contains(q)) s = 40.0
               }
            }
            if (s <= 0) return@forEachIndexed

            if (rawAuthorQuery.isNotEmpty()) {
               val authorTokens = tokenize(
                  normalizeTitle(b.authors.joinToString(" "))
               )
               val qAuthorTokens = tokenize(rawAuthorQuery)
               // A matching author adds 15 and a mismatch subtracts 20, so a 40-point substring
               // hit with the wrong author falls to 20 and is rejected below, while a 45 survives
               // at 25.
               s += if (authorTokens.intersect(qAuthorTokens).isEmpty()) -20 else 15
            }
            if (s > 20) add(Scored(b, s, i))
         }
      }

      // Sorting runs before the cut, so considerationCount keeps the best-ranked entries.
      return scored
         .sortedWith { a, b -> compareScored(tags, a, b) }
         .take(considerationCount)
         .map { it.book }
   }

   /**
    * Books with null languages never count as tagged.
    */
   private fun hasAnyTag(tags: Set<String>, b: SpokenBook): Boolean =
      (b.languages ?: emptyList()).any { code ->
         tags.contains(normalizeLangCode(code))
      }

   /**
    * Orders by higher score first, then books tagged with a requested language, then earlier
    * library position.
    */
   private fun compareScored(tags: Set<String>, a: Scored, b: Scored): Int {
      if (a.score != b.score) return b.score.compareTo(a.score)
      val aTagged = hasAnyTag(tags, a.book)
      val bTagged = hasAnyTag(tags, b.book)
      if (aTagged != bTagged) return if (aTagged) -1 else 1
      return a.index.compareTo(b.index)
   }

   /**
    * index is the book's position in books and serves as the final tiebreak.
    */
   private data class Scored(val book: SpokenBook, val score: Double, val index: Int)
}
