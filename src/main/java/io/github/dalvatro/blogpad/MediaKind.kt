/*
 * Sorts attachments into five kinds, each with an index, a fallback name and a label. of picks a
 * kind from a MIME string's top-level prefix.
 */
package io.github.dalvatro.blogpad

/**
 * 附件的分档。
 *
 * [index] 分档序号；[fallbackName] 是该分档的兜底名；[label] 是可读名。
 */
enum class MediaKind(val index: Int, val fallbackName: String, val label: String) {
    IMAGE(0, "images", "图片"),
    VIDEO(1, "videos", "视频"),
    AUDIO(2, "audio", "音频"),
    COVER(3, "covers", "封面"),
    /** 其它一切文件。 */
    OTHER(4, "files", "其他");

    companion object {
        /** 按 MIME 分档；读不到类型（null）按 [OTHER] 处理。 */
        fun of(mime: String?): MediaKind = when {
            mime == null -> OTHER
            // Matching is by case-sensitive prefix, so "Image/png" or an empty string falls to
            // OTHER, and of never returns COVER.
            mime.startsWith("image/") -> IMAGE
            mime.startsWith("video/") -> VIDEO
            mime.startsWith("audio/") -> AUDIO
            else -> OTHER
        }
    }
}
