/*
 * Pairs an account and name with its list of books.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

data class ServerShelfAccount(val account: String, val name: String, val books: List<BookRecord>)
