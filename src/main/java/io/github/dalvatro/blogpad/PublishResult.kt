package io.github.dalvatro.blogpad

/** 发布后服务器的实际状态。 */
data class PublishResult(
    val remotePath: String,
    val url: String,
    val buildOutput: String,
)
