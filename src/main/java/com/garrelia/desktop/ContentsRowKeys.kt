package com.garrelia.desktop

/** Keys for table-of-contents rows. */
object ContentsRowKeys {
  /**
   * Example: index 3 gives "contents.row.3", one distinct key per index.
   */
  fun contentsRowKey(index: Int): String = "contents.row.$index"
}
