/*
 * Serializable holder for a list of ClubNote entries; a missing notes field decodes as an empty
 * list.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
internal data class ClubNotes(val notes: List<ClubNote> = emptyList())
