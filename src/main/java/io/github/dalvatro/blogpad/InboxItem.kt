package io.github.dalvatro.blogpad

import android.content.Context
import java.io.File

/**
 * 暂存箱（[AttachmentInbox]）里的一个已暂存附件。
 *
 * [id] 标识；[fileName] 暂存目录里的文件名；[displayName] 可读名称；[kind] 附件分档；
 * [size] 字节。文件本体在暂存目录里，用 [file] 取到。
 */
data class InboxItem(
    val id: String,
    val fileName: String,
    val displayName: String,
    val kind: MediaKind,
    val size: Long,
) {
    fun file(context: Context): File = File(AttachmentInbox.dir(context), fileName)
}
