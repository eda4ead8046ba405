package io.github.dalvatro.blogpad

/**
 * 一篇云端文章 + 反序列化出的草稿状态。
 *
 * [dateIso] 为日期的原始字符串，可能为空。
 */
data class PostSource(
    val meta: PostMeta,
    val draft: PostDraft,
    val dateIso: String?,
)
