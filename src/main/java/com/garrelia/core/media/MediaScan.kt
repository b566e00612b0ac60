/*
 * Holds scan results plus the raw files, pictures and details, so plans can be rebuilt through
 * MediaBookBuilder.buildAll with a type filter or limited to one plan's files, and single-file
 * album plans can be split off.
 */
package com.garrelia.core.media

import java.io.File

/** メディアディレクトリのスキャン結果。 */
data class MediaScan(
    val plans: List<MediaBookPlan> = emptyList(),
    val failures: List<String> = emptyList(),
    val others: Int = 0,

    // プランを組み立て直すために保持している素材
    val files: List<MediaFile> = emptyList(),
    val pictures: List<File> = emptyList(),
    val details: Map<File, MediaNFO> = emptyMap(),
) {
    /** スキャン済み情報から種別フィルタ付きでプランを組み立て直す。 */
    fun filterPlans(types: MediaType?): List<MediaBookPlan> =
        MediaBookBuilder.buildAll(files, pictures, details, types)

    /**
     * 指定プランの属するエントリだけを種別フィルタ付きでbuildAllに通す。
     */
    fun filterByPlan(plan: MediaBookPlan, types: MediaType): List<MediaBookPlan> {
        // Matching is by path string, so a MediaFile is kept when its path equals any of the
        // plan's file paths.
        val targetFiles = plan.files.map { it.path }.toSet()
        val filteredFiles = files.filter { it.file.path in targetFiles }
        // Only the file list is narrowed; all pictures and details still go to buildAll.
        return MediaBookBuilder.buildAll(filteredFiles, pictures, details, types)
    }

    /**
     * 1ファイルだけからなり、そのファイルにアルバム情報がないアルバム(Album)のプランを分離し、
     * 残りのスキャン結果と分離したファイルを返す。
     */
    fun extractSingleAlbums(): Pair<MediaScan, List<File>> {
        val singleAlbumPlans = plans.filter {
            if (it.kind == MediaType.album && it.files.size == 1) {
                val match = files.firstOrNull { f -> f.file == it.files[0] }
                // A plan whose file is not in files counts as untagged and is extracted.
                match == null || (match.tags.album() == null && match.tags.albumArtists().isEmpty())
            } else {
                false
            }
        }
        val remainingPlans = plans - singleAlbumPlans.toSet()
        
        val extractedFiles = mutableListOf<File>()
        singleAlbumPlans.forEach { p ->
            extractedFiles.addAll(p.files)
        }
        
        // Only plans change, so files, pictures and details still include the extracted files.
        return copy(plans = remainingPlans) to extractedFiles
    }
}
