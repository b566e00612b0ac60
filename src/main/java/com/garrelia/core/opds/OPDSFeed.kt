package com.garrelia.core.opds

/** One parsed OPDS feed document. */
data class OPDSFeed(
    val title: String? = null,
    val nextURL: String? = null,
    val entries: List<OPDSEntry> = emptyList(),
)
