/*
 * Keeps book records keyed by their id in a map guarded by a single lock, so every read and write
 * is serialized. Adding a record with an existing id overwrites it. Readers get new lists or sets,
 * so callers can iterate them outside the lock.
 */
package com.garrelia.core.sync

import com.garrelia.core.model.BookRecord

class BookStore {
    private val lock = Any()
    private val records = mutableMapOf<String, BookRecord>()

    fun addRecords(list: List<BookRecord>) {
        synchronized(lock) {
            for (record in list) {
                records[record.id] = record
            }
        }
    }

    /**
     * Clear and refill run under one lock hold, so no reader ever sees a half-emptied store.
     */
    fun replaceRecords(list: List<BookRecord>) {
        synchronized(lock) {
            records.clear()
            list.forEach { records[it.id] = it }
        }
    }

    fun removeRecords(ids: Set<String>) {
        synchronized(lock) {
            for (id in ids) {
                records.remove(id)
            }
        }
    }

    fun getAllRecords(): List<BookRecord> = synchronized(lock) { records.values.toList() }

    fun getIds(): Set<String> = synchronized(lock) { records.keys.toSet() }

    fun getCount(): Int = synchronized(lock) { records.size }

    fun getRecord(id: String): BookRecord? = synchronized(lock) { records[id] }
}
