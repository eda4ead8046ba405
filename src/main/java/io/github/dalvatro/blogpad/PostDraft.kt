/*
 * Editable form of a post; categories and tags are raw strings here, while PostMeta keeps them as
 * lists.
 */
package io.github.dalvatro.blogpad

data class PostDraft(
    val title: String,
    val slug: String,
    val categories: String,
    val tags: String,
    val body: String,
    val draft: Boolean,
    /** 文章日期；未知时为 null。 */
    val date: String? = null,
    /** 封面图路径，空 = 无。 */
    val coverImage: String = "",
    /** 自定义（非标准）front matter 行。 */
    val extraFrontMatter: List<String> = emptyList(),
)
