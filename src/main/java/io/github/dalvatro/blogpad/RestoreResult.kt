package io.github.dalvatro.blogpad

/**
 * @property restored 复原的数量
 * @property conflicts 冲突的条目
 */
data class RestoreResult(
    val restored: Int,
    val conflicts: List<String>,
    val buildOutput: String,
)
