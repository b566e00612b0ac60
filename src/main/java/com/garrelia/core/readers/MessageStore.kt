/*
 * Keeps downloaded chat messages in SQLite so they can be browsed and searched offline. Each saved
 * message is stored as its full JSON plus a few extracted columns (sender, time in epoch seconds,
 * kind, link flag) that filters and ordering use. Its searchable text is folded and written to a
 * separate words table, which is either FTS5 or a plain table queried with LIKE. Every public
 * method is synchronized on the store, so the shared session is used by one caller at a time.
 */
package com.garrelia.core.readers

import com.garrelia.core.export.SqlSession
import com.garrelia.core.search.FoldedTextIndex
import com.garrelia.core.search.SearchIndex
import java.time.Instant

/**
 * SQLite store for downloaded message archives.
 *
 *   messages(chat,id PK, sender, at, kind, links, json)   full messages stored as JSON
 *   chats(chat PK, complete)                              per-chat download completeness
 *   words(body, chat, id)                                 FTS5 index, or a plain table when FTS5 is unavailable
 */
class MessageStore(
  private val db: SqlSession,
) {
  /**
   * True only when the words table was really created as FTS5; search uses it to choose between
   * MATCH and LIKE conditions.
   */
  private val ftsEnabled: Boolean

  init {
    // A failure to switch to WAL journaling is ignored, so the store still opens.
    runCatching { db.exec("PRAGMA journal_mode=WAL") }

    db.exec(
      """
      CREATE TABLE IF NOT EXISTS messages(chat TEXT NOT NULL, id INTEGER NOT NULL, sender INTEGER, at REAL, kind TEXT,
        links INTEGER, json TEXT NOT NULL, PRIMARY KEY(chat, id))
      """.trimIndent(),
    )
    db.exec("CREATE INDEX IF NOT EXISTS messages_sender ON messages(chat, sender)")
    db.exec("CREATE TABLE IF NOT EXISTS chats(chat TEXT PRIMARY KEY, complete INTEGER NOT NULL DEFAULT 0)")
    // If FTS5 cannot be created, the plain words table keeps the same three columns, so inserts
    // and deletes need no branching.
    try {
      db.exec(
        """
        CREATE VIRTUAL TABLE IF NOT EXISTS words USING fts5(body, chat UNINDEXED, id UNINDEXED,
          tokenize = 'unicode61 remove_diacritics 2')
        """.trimIndent(),
      )
    } catch (_: Exception) {
      db.exec("CREATE TABLE IF NOT EXISTS words(body TEXT, chat TEXT, id INTEGER)")
    }

    // The words table is only a real FTS5 table if its definition says so.
    val row = db.query(
      "SELECT sql FROM sqlite_master WHERE name = 'words'"
    ).firstOrNull()
    // A missing row or a non-text definition gives an empty string, which leaves ftsEnabled false.
    val sql = (row?.firstOrNull() as? String) ?: ""
    ftsEnabled = sql.contains("fts5", ignoreCase = true)
  }

  @Synchronized
  fun saveMessages(messages: List<ReadersMessage>, chat: MessageTarget) {
    // An empty list returns before BEGIN, so no empty transaction is opened.
    if (messages.isEmpty()) return
    db.exec("BEGIN")
    try {
      for (message in messages) {
        // The words table has no key, so the message's old text row is removed first; otherwise
        // saving the same message twice would index it twice.
        db.execWithParams(
          "DELETE FROM words WHERE chat = ? AND id = ?",
          listOf(ChatKeys.keyOf(chat), message.id.toLong()),
        )
        // A hidden message is removed from the store rather than saved, and it gets no words row.
        if (message.hidden == true) {
          db.execWithParams(
            "DELETE FROM messages WHERE chat = ? AND id = ?",
            listOf(ChatKeys.keyOf(chat), message.id.toLong()),
          )
          continue
        }

        val json = ReadersClient.json.encodeToString(ReadersMessage.serializer(), message)
        // A message with no sender object but marked as the user's own is stored with sender -1;
        // other senderless messages get NULL and are skipped by getTopSenders.
        val senderId = (message.from?.id ?: if (message.mine) -1L else null)
        db.execWithParams(
          "INSERT OR REPLACE INTO messages(chat, id, sender, at, kind, links, json) VALUES(?,?,?,?,?,?,?)",
          listOf(
            ChatKeys.keyOf(chat),
            message.id.toLong(),
            senderId,
            parseEpochSeconds(message.at),
            MessageKinds.kindOf(message),
            if (containsUrl(message.text)) 1L else 0L,
            json,
          ),
        )

        val text = searchText(message)
        if (text.isNotEmpty()) {
          db.execWithParams(
            "INSERT INTO words(body, chat, id) VALUES(?,?,?)",
            listOf(FoldedTextIndex.foldString(text), ChatKeys.keyOf(chat), message.id.toLong()),
          )
        }
      }
      db.exec("COMMIT")
    } catch (e: Exception) {
      // A rollback failure is swallowed so the original exception is the one rethrown.
      runCatching { db.exec("ROLLBACK") }
      throw e
    }
  }

  @Synchronized
  fun deleteMessages(ids: List<Int>, chat: MessageTarget) {
    for (id in ids) {
      db.execWithParams(
        "DELETE FROM messages WHERE chat = ? AND id = ?",
        listOf(ChatKeys.keyOf(chat), id.toLong()),
      )
      db.execWithParams(
        "DELETE FROM words WHERE chat = ? AND id = ?",
        listOf(ChatKeys.keyOf(chat), id.toLong()),
      )
    }
  }

  @Synchronized
  fun markChatComplete(chat: MessageTarget) {
    db.execWithParams(
      "INSERT OR REPLACE INTO chats(chat, complete) VALUES(?, 1)",
      listOf(ChatKeys.keyOf(chat)),
    )
  }

  @Synchronized
  fun close() {
    runCatching { db.close() }
  }

  @Synchronized
  fun getChatStats(chat: MessageTarget): ArchivedChat {
    // Any query failure gives a null row, which becomes a count of 0 and null oldest and newest
    // ids.
    val row = runCatching {
      db.query(
        "SELECT count(*), min(id), max(id) FROM messages WHERE chat = ?",
        listOf(ChatKeys.keyOf(chat)),
      ).firstOrNull()
    }.getOrNull()
    // A chat with no chats row, or a failed query, counts as incomplete.
    val complete = runCatching {
      toLong(
        db.query(
          "SELECT complete FROM chats WHERE chat = ?",
          listOf(ChatKeys.keyOf(chat)),
        ).firstOrNull()?.firstOrNull(),
      )
    }.getOrNull() == 1L
    return ArchivedChat(
      chat = chat,
      count = toLong(row?.getOrNull(0))?.toInt() ?: 0,
      oldest = toLong(row?.getOrNull(1))?.toInt(),
      newest = toLong(row?.getOrNull(2))?.toInt(),
      complete = complete,
    )
  }

  @Synchronized
  fun getMessage(chat: MessageTarget, id: Int): ReadersMessage? =
    toMessages(query("SELECT json FROM messages WHERE chat = ? AND id = ?", listOf(ChatKeys.keyOf(chat), id.toLong())))
      .firstOrNull()

  @Synchronized
  fun getMessagesBefore(chat: MessageTarget, id: Int, limit: Int): List<ReadersMessage> =
    toMessages(
      query(
        "SELECT json FROM (SELECT id, json FROM messages WHERE chat = ? AND id < ? ORDER BY id DESC LIMIT ?) ORDER BY id",
        listOf(ChatKeys.keyOf(chat), id.toLong(), limit.toLong()),
      ),
    )

  @Synchronized
  fun getMessagesAfter(chat: MessageTarget, id: Int, limit: Int): List<ReadersMessage> =
    toMessages(
      query(
        "SELECT json FROM messages WHERE chat = ? AND id > ? ORDER BY id LIMIT ?",
        listOf(ChatKeys.keyOf(chat), id.toLong(), limit.toLong()),
      ),
    )

  @Synchronized
  fun getMessagesAround(chat: MessageTarget, id: Int, before: Int = 40, after: Int = 60): List<ReadersMessage> {
    // The result is the `before` messages below id, then id itself (if stored) and up to `after`
    // later ones, all in ascending id order.
    val previous = getMessagesBefore(chat, id, before)
    val current = toMessages(
      query("SELECT json FROM messages WHERE chat = ? AND id >= ? ORDER BY id LIMIT ?",
        listOf(ChatKeys.keyOf(chat), id.toLong(), (after + 1).toLong()))
    )
    return previous + current
  }

  @Synchronized
  fun getMessageAtOrAfter(chat: MessageTarget, instant: Instant): ReadersMessage? {
    // Messages are compared by their stored epoch seconds, so messages whose time could not be
    // parsed have a NULL at and never match.
    val epoch = toEpochSeconds(instant)
    return toMessages(
      query("SELECT json FROM messages WHERE chat = ? AND at >= ? ORDER BY at, id LIMIT 1",
        listOf(ChatKeys.keyOf(chat), epoch))
    ).firstOrNull()
      ?: toMessages(query("SELECT json FROM messages WHERE chat = ? ORDER BY id DESC LIMIT 1", listOf(ChatKeys.keyOf(chat))))
        .firstOrNull()
  }

  @Synchronized
  fun getTopSenders(chat: MessageTarget): List<Pair<ReadersPerson, Int>> {
    val stats = query("SELECT sender, count(*), max(id) FROM messages WHERE chat = ? AND sender IS NOT NULL GROUP BY sender ORDER BY count(*) DESC", listOf(ChatKeys.keyOf(chat)))
    // Senders come back busiest first; the person is read from the message whose id is the
    // sender's highest, and the row is dropped if that message cannot be loaded or has no sender
    // object.
    return stats.mapNotNull { row ->
      val senderId = toLong(row.getOrNull(2)) ?: return@mapNotNull null
      val message = toMessages(query("SELECT json FROM messages WHERE chat = ? AND id = ?", listOf(ChatKeys.keyOf(chat), senderId)))
        .firstOrNull() ?: return@mapNotNull null
      val person = message.from ?: return@mapNotNull null
      person to (toLong(row.getOrNull(1))?.toInt() ?: 0)
    }
  }

  @Synchronized
  fun search(
    text: String,
    chat: MessageTarget? = null,
    filter: MessageFilter = MessageFilter(),
    limit: Int = 500,
  ): List<MessageMatch> {
    val terms = SearchIndex.tokenize(text)
    // With no search terms and an empty filter there is nothing to narrow by, so nothing is
    // returned.
    if (terms.isEmpty() && filter.isEmpty) return emptyList()

    val where = mutableListOf<String>()
    val params = mutableListOf<Any>()
    if (chat != null) { where += "m.chat = ?"; params += ChatKeys.keyOf(chat) }
    filter.sender?.let { where += "m.sender = ?"; params += it.toLong() }
    if (!filter.kinds.isNullOrEmpty()) {
      where += "m.kind IN (${filter.kinds.joinToString(",") { "?" }})"
      params.addAll(filter.kinds)
    }
    if (filter.links) where += "m.links = 1"
    // The time range includes `from` and excludes `to`, both compared as epoch seconds.
    filter.from?.let { where += "m.at >= ?"; params += toEpochSeconds(it) }
    filter.to?.let { where += "m.at < ?"; params += toEpochSeconds(it) }

    // Without terms, messages are read directly; with terms, they are reached through their words
    // rows.
    var sql = when {
      terms.isEmpty() -> "SELECT m.chat, m.json FROM messages m"
      ftsEnabled -> "SELECT m.chat, m.json FROM words w JOIN messages m ON m.chat = w.chat AND m.id = w.id"
      else -> "SELECT m.chat, m.json FROM words w JOIN messages m ON m.chat = w.chat AND m.id = w.id"
    }
    if (terms.isNotEmpty()) {
      if (ftsEnabled) {
        where.add(0, "words MATCH ?")
        // Each term becomes a quoted FTS5 phrase; alphabetic endings also match as a prefix.
        params.add(0, terms.joinToString(" ") { term ->
          val quoted = "\"" + FoldedTextIndex.foldString(term).trim(' ').replace("\"", "\"\"") + "\""
          // The suffix check uses the last code point of the unfolded term: "cats" becomes "cats"*
          // while "42" stays "42" without a prefix star.
          val lastCodePoint = term.codePointBefore(term.length)
          if (Character.isAlphabetic(lastCodePoint) && !SearchIndex.isCjk(lastCodePoint)) "$quoted*" else quoted
        })
      } else {
        // Walking the terms backwards while inserting at the front leaves both conditions and
        // parameters in the original term order, each term matched anywhere in the folded body.
        for (term in terms.asReversed()) {
          where.add(0, "w.body LIKE ?")
          params.add(0, "%${FoldedTextIndex.foldString(term).trim(' ')}%")
        }
      }
    }
    if (where.isNotEmpty()) sql += " WHERE " + where.joinToString(" AND ")
    sql += " ORDER BY m.at DESC, m.id DESC LIMIT ?"
    // The limit value is added last because its placeholder ends the SQL.
    params += limit.toLong()

    return query(sql, params).mapNotNull { row ->
      val chatKey = row.getOrNull(0) as? String ?: return@mapNotNull null
      // Rows whose chat key cannot be parsed or whose JSON cannot be decoded are dropped.
      val target = MessageTarget.parse(chatKey) ?: return@mapNotNull null
      val message = toMessages(listOf(listOf(row.getOrNull(1)))).firstOrNull() ?: return@mapNotNull null
      val fullText = searchText(message)
      // A filter-only search has no terms to highlight, so the snippet is the first 200 characters
      // of the text.
      if (terms.isEmpty()) MessageMatch(target, message, fullText.take(200), emptyList())
      else {
        val ranges = SearchIndex.findRange(terms, fullText)
        val sniped = SearchIndex.buildSnippet(fullText, ranges, terms)
        MessageMatch(target, message, sniped.first, sniped.second)
      }
    }
  }

  /**
   * A failing query gives an empty list, so read methods return no messages instead of throwing.
   */
  private fun query(sql: String, params: List<Any>): List<List<Any?>> =
    runCatching { db.query(sql, params) }.getOrDefault(emptyList())

  /**
   * The JSON column may come back as text or as bytes; any other value or undecodable JSON is
   * skipped.
   */
  private fun toMessages(rows: List<List<Any?>>): List<ReadersMessage> =
    rows.mapNotNull { row ->
      val raw = when (val value = row.firstOrNull()) {
        is String -> value
        is ByteArray -> value.decodeToString()
        else -> null
      } ?: return@mapNotNull null
      runCatching { ReadersClient.json.decodeFromString(ReadersMessage.serializer(), raw) }.getOrNull()
    }

  companion object {
    private val urlPattern = Regex("""https?://\S+|www\.\S+\.\S+""", RegexOption.IGNORE_CASE)

    /**
     * Joins the message text, attachment name, and book title and authors with " · ", leaving out
     * empty parts; the same text is indexed on save and used for search snippets.
     */
    fun searchText(message: ReadersMessage): String {
      val parts = arrayListOf(message.text)
      message.attachment?.let { att ->
        att.name?.let { parts += it }
        att.book?.let { parts += it.title; parts += it.authors }
      }
      return parts.filter(String::isNotEmpty).joinToString(" · ")
    }

    fun containsUrl(text: String): Boolean =
      urlPattern.containsMatchIn(text)

    private fun parseEpochSeconds(iso: String?): Double? =
      iso?.let { runCatching { toEpochSeconds(Instant.parse(it)) }.getOrNull() }

    /**
     * Keeps the sub-second part as a fraction: 10 seconds plus 500000000 nanoseconds gives 10.5.
     */
    private fun toEpochSeconds(instant: Instant): Double =
      instant.epochSecond + instant.nano / 1E9

    /**
     * Converts SQLite values that may arrive as numbers or as numeric text; anything else is null.
     */
    private fun toLong(value: Any?): Long? = when (value) {
      is Number -> value.toLong()
      is String -> value.toLongOrNull()
      else -> null
    }
  }
}
