package io.github.dalvatro.blogpad

/** 回收站「文章」卡片。 */
data class TrashPost(
    val remotePath: String,
    val relPath: String,      // 原相对路径
    val batch: String,
    val title: String,
    val attachmentCount: Int,
    val size: Long,
    val time: String,
)
