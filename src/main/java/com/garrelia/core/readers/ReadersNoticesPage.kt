package com.garrelia.core.readers

/** A page of Readers notices with its [cursor]. */
data class ReadersNoticesPage(val notices: List<ReadersNotice>, val cursor: Long)
