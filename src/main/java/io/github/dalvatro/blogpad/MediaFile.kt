package io.github.dalvatro.blogpad

/**
 * 附件库里的一个文件。
 *
 * - [remotePath]：服务器上的绝对路径；
 * - [urlPath]：附件的 URL 路径；
 * - [size]：字节数；[modified]：文件修改时间（Unix 秒），用于排序与显示。
 */
data class MediaFile(
    val remotePath: String,
    val urlPath: String,
    val size: Long,
    val modified: Long,
)
