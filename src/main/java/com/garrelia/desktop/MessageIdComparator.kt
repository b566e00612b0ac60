/*
 * Orders messages by their ids in ascending natural order.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersMessage

class MessageIdComparator : Comparator<ReadersMessage> {
    override fun compare(first: ReadersMessage, second: ReadersMessage): Int {
        return compareValues(first.id, second.id)
    }
}
