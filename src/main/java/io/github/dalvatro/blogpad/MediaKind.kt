package io.github.dalvatro.blogpad

/**
 * 附件的分档。
 *
 * [index] 分档序号；[fallbackName] 是该分档的兜底名；[label] 是可读名。
 */
enum class MediaKind(val index: Int, val fallbackName: String, val label: String) {
    IMAGE(0, "images", ""),
    VIDEO(1, "videos", ""),
    AUDIO(2, "audio", ""),
    COVER(3, "covers", ""),
    /** 其它一切文件。 */
    OTHER(4, "files", "");

    companion object {
        /** 按 MIME 分档；读不到类型（null）按 [OTHER] 处理。 */
        fun of(mime: String?): MediaKind = when {
            mime == null -> OTHER
            mime.startsWith("image/") -> IMAGE
            mime.startsWith("video/") -> VIDEO
            mime.startsWith("audio/") -> AUDIO
            else -> OTHER
        }
    }
}
