/*
 * Holds one post's title, slug, categories, tags, body and draft flag.
 */
package io.github.dalvatro.blogpad

data class Article(val title: String, val slug: String, val categories: String,
              val tags: String, val body: String, val draft: Boolean)
