package io.github.dalvatro.blogpad

/**
 * 删除一篇文章的结果。
 *
 * [title] 文章标题；[batch] 这次删除所在的批次名；[attachments] 随删除一并处理的附件数。
 */
data class DeletePostResult(
    val title: String,
    val batch: String,
    val attachments: Int,
)
