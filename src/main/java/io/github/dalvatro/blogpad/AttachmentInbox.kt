package io.github.dalvatro.blogpad

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * 附件暂存箱：发布前的附件先复制到 APP 私有目录，正文里用 `blogpad-attachment://<id>` 引用，
 * 发布时由 [PublishFlow] 上传并换成站点 URL，上传成功后再从这里清掉。
 *
 * 文件放在 filesDir 下的 [DIR_NAME]；索引存在私有 SharedPreferences 里（整份一段 JSON），
 * 所以重启 APP 后条目还在。编辑器和发布选项页会在各自的后台线程里读写，索引的读改写都加了同步；
 * 复制文件本身不占锁，主线程查条目不会被大文件卡住。
 */
object AttachmentInbox {

    /** 正文里引用暂存附件的前缀，后面跟条目 id。 */
    const val SCHEME = "blogpad-attachment://"

    private const val PREFS = "blogpad_attachment_inbox"
    private const val KEY_PAYLOAD = "payload"   // {items:[{id,fileName,displayName,kind,size}]}
    private const val DIR_NAME = "attachment_inbox"

    private val REF = Regex(Regex.escape(SCHEME) + "([A-Za-z0-9_-]+)")

    /** 暂存文件所在目录（不存在就建出来）。 */
    fun dir(context: Context): File = File(context.filesDir, DIR_NAME).apply { mkdirs() }

    /**
     * 把 [uri] 指向的内容复制进暂存箱。
     * 名称和大小取自 content resolver（OpenableColumns）；取不到时名称退回 URI 的末段，大小按实际复制的字节数。
     * 在后台线程调用。
     */
    fun add(context: Context, uri: Uri, kind: MediaKind): InboxItem {
        val resolver = context.contentResolver
        var name: String? = null
        var size: Long? = null
        try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = c.getColumnIndex(OpenableColumns.SIZE)
                        if (nameIndex >= 0 && !c.isNull(nameIndex)) name = c.getString(nameIndex)
                        if (sizeIndex >= 0 && !c.isNull(sizeIndex)) size = c.getLong(sizeIndex)
                    }
                }
        } catch (_: Exception) {
            // 有的提供方不支持查询（如 file://），按下面的兜底处理。
        }

        var displayName = cleanName(
            name?.takeIf { it.isNotBlank() }
                ?: uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast(':')
        )
        // 名称没有扩展名时按 MIME 补一个，上传时的文件名才有正确后缀。
        if (extensionOf(displayName).isEmpty()) {
            val ext = runCatching {
                resolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            }.getOrNull()
            if (!ext.isNullOrBlank()) displayName = "$displayName.$ext"
        }

        val id = newId(context)
        val fileName = fileNameFor(id, displayName)
        val target = File(dir(context), fileName)
        val copied = try {
            val input = resolver.openInputStream(uri) ?: throw IOException("读不到所选文件：$displayName")
            input.use { src -> target.outputStream().use { dst -> src.copyTo(dst) } }
        } catch (e: Exception) {
            target.delete()
            throw e
        }

        val item = InboxItem(
            id = id,
            fileName = fileName,
            displayName = displayName,
            kind = kind,
            size = size?.takeIf { it > 0 } ?: copied,
        )
        append(context, item)
        return item
    }

    /** 把一段已在内存里的内容（如裁剪后的封面）存进暂存箱。 */
    fun addBytes(context: Context, bytes: ByteArray, name: String, kind: MediaKind): InboxItem {
        val displayName = cleanName(name)
        val id = newId(context)
        val fileName = fileNameFor(id, displayName)
        val target = File(dir(context), fileName)
        try {
            target.writeBytes(bytes)
        } catch (e: Exception) {
            target.delete()
            throw e
        }
        val item = InboxItem(id, fileName, displayName, kind, bytes.size.toLong())
        append(context, item)
        return item
    }

    /** 按 id 找条目；id 为 null、没有这个条目或文件已经不在时返回 null。 */
    @Synchronized
    fun find(context: Context, id: String?): InboxItem? {
        if (id.isNullOrBlank()) return null
        return readIndex(context).firstOrNull { it.id == id }?.takeIf { it.file(context).isFile }
    }

    /** 当前暂存箱的快照（id -> 条目，按加入顺序），交给 [PublishFlow.run]。文件已丢失的条目不算在内。 */
    @Synchronized
    fun all(context: Context): Map<String, InboxItem> {
        val out = LinkedHashMap<String, InboxItem>()
        for (item in readIndex(context)) {
            if (item.file(context).isFile) out[item.id] = item
        }
        return out
    }

    /** 删掉这些条目：文件和索引一起清。不存在的 id 忽略。 */
    @Synchronized
    fun remove(context: Context, ids: Collection<String>) {
        if (ids.isEmpty()) return
        val items = readIndex(context)
        val (gone, kept) = items.partition { it.id in ids }
        gone.forEach { it.file(context).delete() }
        if (gone.isNotEmpty()) save(context, kept)
    }

    /** 正文里引用到的暂存 id，按出现顺序，每个只出现一次。 */
    fun referencedIds(body: String): List<String> =
        REF.findAll(body).map { it.groupValues[1] }.distinct().toList()

    // ---------- 索引 ----------

    private fun readIndex(context: Context): List<InboxItem> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PAYLOAD, null) ?: return emptyList()
        // JSON 损坏时当作空箱，不抛异常。
        return try {
            val arr = JSONObject(raw).optJSONArray("items") ?: return emptyList()
            val out = ArrayList<InboxItem>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                val fileName = o.optString("fileName")
                if (id.isEmpty() || fileName.isEmpty()) continue
                val kind = runCatching { MediaKind.valueOf(o.optString("kind")) }.getOrDefault(MediaKind.OTHER)
                out.add(InboxItem(id, fileName, o.optString("displayName").ifEmpty { fileName }, kind, o.optLong("size", 0L)))
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    @Synchronized
    private fun append(context: Context, item: InboxItem) {
        save(context, readIndex(context) + item)
    }

    private fun save(context: Context, items: List<InboxItem>) {
        val arr = JSONArray()
        for (item in items) {
            arr.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("fileName", item.fileName)
                    put("displayName", item.displayName)
                    put("kind", item.kind.name)
                    put("size", item.size)
                }
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PAYLOAD, JSONObject().put("items", arr).toString()).apply()
    }

    // ---------- 工具 ----------

    /** 12 位十六进制随机 id（URL 安全、无空格），目录里已有同名文件时重取。 */
    private fun newId(context: Context): String {
        val dir = dir(context)
        while (true) {
            val id = UUID.randomUUID().toString().replace("-", "").take(12)
            if (dir.listFiles { f -> f.name.substringBefore('.') == id }.isNullOrEmpty()) return id
        }
    }

    /** 暂存文件名：id 加原名的扩展名，不用原名本身，免得路径字符或重名出问题。 */
    private fun fileNameFor(id: String, displayName: String): String {
        val ext = extensionOf(displayName)
        return if (ext.isEmpty()) id else "$id.$ext"
    }

    private fun extensionOf(name: String): String =
        name.substringAfterLast('.', "").lowercase()
            .filter { it in 'a'..'z' || it in '0'..'9' }
            .take(10)

    /** 去掉路径分隔符和控制字符；空名称退回“附件”。 */
    private fun cleanName(raw: String?): String =
        raw.orEmpty()
            .map { if (it == '/' || it == '\\' || it.isISOControl()) '_' else it }
            .joinToString("")
            .trim()
            .take(120)
            .ifEmpty { "附件" }
}
