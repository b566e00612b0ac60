/*
 * Holds one metadata lookup result for a media item. Only source, sourceID, kind and title are
 * required; every other field defaults to null or an empty collection when the source supplies
 * nothing.
 */
package com.garrelia.core.media

data class MediaMetadataResult(
    val source: MetadataSource,
    val sourceID: String,
    val kind: MediaKind2,
    val title: String,
    val originalTitle: String? = null,
    val creators: List<String> = emptyList(),
    val year: Int? = null,
    val date: String? = null,
    val genres: List<String> = emptyList(),
    val publisher: String? = null,
    val summary: String? = null,
    val coverURL: String? = null,
    val identifiers: Map<String, String> = emptyMap(),
    val rating: Double? = null,
    val cast: List<CastMember> = emptyList(),
    val ageRating: String? = null,
    val runtimeMinutes: Int? = null,
    val trackCount: Int? = null,
    val tracks: List<MediaMetadataTrack>? = null,
    val link: String? = null,
    val detail: String? = null,
) {
    /**
     * Joins the enum constant name to the ID, so the same ID from two sources stays distinct; for
     * example, a source named A with ID "42" gives "A:42".
     */
    val key: String get() = "${source.name}:$sourceID"
}
