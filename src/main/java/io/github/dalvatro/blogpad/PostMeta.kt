/*
 * Post summary; PostCacheStore stores and restores every field.
 */
package io.github.dalvatro.blogpad

data class PostMeta(
    val path: String,
    val slug: String,
    val title: String,
    val date: String,
    val draft: Boolean,
    val tags: List<String>,
    val categories: List<String> = emptyList(),
)
