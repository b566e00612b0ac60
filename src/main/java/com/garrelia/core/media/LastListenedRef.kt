/*
 * Function object that maps a book record to the duration in milliseconds stored by the
 * repository, possibly null.
 */
package com.garrelia.core.media

import com.garrelia.core.model.BookRecord

internal class LastListenedRef(private val repository:ReadingRepository):(BookRecord)->Long?{

    fun lastListenedOf(record:BookRecord):Long?{
        return repository.getDurationMillis(record)
    }

    override fun invoke(record:BookRecord):Long?{
        return lastListenedOf(record)
    }
}
