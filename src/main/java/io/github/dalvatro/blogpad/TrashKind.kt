package io.github.dalvatro.blogpad

/** 回收站条目的类型；[dir] 为对应的目录名（MEDIA = 媒体文件；POSTS = 文章）。 */
enum class TrashKind(val dir: String) { MEDIA("media"), POSTS("posts") }
