/*
 * Post list snapshot read and written by PostCacheStore; savedAt is in epoch milliseconds and is 0
 * when unknown.
 */
package io.github.dalvatro.blogpad

data class PostCache(
    val posts: List<PostMeta>,
    val savedAt: Long,
)
