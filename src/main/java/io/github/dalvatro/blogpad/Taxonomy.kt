/*
 * Holds category and tag lists; isEmpty is true only when both are empty.
 */
package io.github.dalvatro.blogpad

/**
 * 分类 / 标签列表。
 */
data class Taxonomy(
    val categories: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val updatedAt: Long = 0,
) {
    val isEmpty: Boolean get() = categories.isEmpty() && tags.isEmpty()
}
