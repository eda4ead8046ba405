/*
 * Holds the result of one media scan: every file plus a map from each URL path to the posts that
 * reference it; orphans and byte totals are recomputed on each access.
 */
package io.github.dalvatro.blogpad

/** 多媒体全盘扫描的结果。 */
data class MediaScan(
    val files: List<MediaFile>,
    val refs: Map<String, List<String>>,  // 文件 URL 路径 -> 引用它的文章
    val postCount: Int,
) {
    /** 没被任何文章引用的孤儿文件。 */
    val orphans: List<MediaFile> get() = files.filter { refs[it.urlPath].isNullOrEmpty() }
    val totalBytes: Long get() = files.sumOf { it.size }
    val orphanBytes: Long get() = orphans.sumOf { it.size }
    /**
     * A path missing from refs counts as zero references.
     */
    fun refCount(file: MediaFile) = refs[file.urlPath]?.size ?: 0
    fun refPosts(file: MediaFile): List<String> = refs[file.urlPath] ?: emptyList()
}
