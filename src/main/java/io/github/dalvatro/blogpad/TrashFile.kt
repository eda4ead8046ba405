/*
 * A trashed file's remote location, original path, batch, size and kind.
 */
package io.github.dalvatro.blogpad

/** 回收站里的一个文件：远端路径、原相对路径（含子目录）、所属批次、字节大小、类型。 */
data class TrashFile(
    val remotePath: String,
    val relPath: String,      // 原相对路径（含子目录）
    val batch: String,        // bid
    val size: Long,
    val kind: TrashKind = TrashKind.MEDIA,
    // 标题，默认为空。
    val title: String = "",
) {
    /**
     * For "a/b/c.jpg" this gives "c.jpg", and a path with no slash is returned whole.
     */
    val fileName: String get() = relPath.substringAfterLast('/')
}
