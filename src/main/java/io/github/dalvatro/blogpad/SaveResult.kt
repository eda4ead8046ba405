package io.github.dalvatro.blogpad

/** 保存后服务器的实际状态。 */
data class SaveResult(
    val remotePath: String,
    val url: String,
    val renamedFrom: String?,
    val buildOutput: String,
)
