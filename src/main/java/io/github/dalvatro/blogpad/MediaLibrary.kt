/*
 * Builds a view of the site's attachment directory together with which posts reference each
 * attachment URL. scan checks the config, opens one SSH session, and reads every post through a
 * single exec via readPosts. It scans the post text for URLs under the media URL root, then lists
 * the directory through an SFTP channel with a recursive walk. Both channel and session are closed
 * whatever happens. formatSize and formatTime turn the resulting sizes and times into display
 * strings.
 */
package io.github.dalvatro.blogpad

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

/**
 * 附件库：站点附件目录下文件的浏览，以及每个附件被哪些文章引用的统计。
 *
 * 只通过 SSH 访问服务器：文章正文用 exec 读取，附件目录用 SFTP 列出。
 */
object MediaLibrary {

    /**
     * The two markers frame each post in the exec output; readPosts recognises them only at the
     * start of a line.
     */
    private const val MARK_END = "@@@MEDIAEND"
    private const val MARK_FILE = "@@@MEDIAFILE "
    private const val TRASH_DIR = ".blogpad-trash"
    private val ABSOLUTE_HOST = Regex("https?://[^/\\s\"'<>)]+")

    /**
     * 扫描附件库：列出附件库目录下的全部文件，并统计每个附件 URL 被哪些文章引用。
     */
    fun scan(config: Config): MediaScan {
        // Trailing slashes are dropped so absRoot never gets a double slash; an empty root stops
        // the scan before any connection.
        val root = config.siteRoot.trimEnd('/').ifEmpty { throw PublishException("请先在设置里填写站点根目录") }
        config.mediaReady()?.let { throw PublishException(it) }
        val mediaDir = config.mediaRoot.trim().trim('/').ifEmpty { Config.DEFAULT_MEDIA_ROOT }
        if (mediaDir == "static") throw PublishException("附件库不能是整个 static 目录，请在设置里指定一个子目录（如 static/upload）")
        val mediaUrl = config.mediaUrlRoot()
        val absRoot = "$root/$mediaDir"
        val session = SshPublisher.open(config)
        var sftp: ChannelSftp? = null
        // A PublishException passes through unchanged, and any other failure is rewritten by
        // SshPublisher.describe. The finally block then disconnects the channel before the
        // session, ignoring errors from either.
        return try {
            val posts = readPosts(session, config)
            // 文章按相对路径排序，每个引用的文章列表因此同序
            val prefix = Regex.escape(mediaUrl) + "/[^\\s\"'<>()\\[\\]]*"
            val usedBy = LinkedHashMap<String, MutableList<String>>()
            for ((rel, body) in posts) {
                for (m in prefix.toRegex().findAll(ABSOLUTE_HOST.replace(body, ""))) {
                    val url = normalizeUrl(m.value)
                    // With root "/upload" (length 7), "/upload/" (length 8) is skipped and
                    // "/upload/a" (length 9) is kept.
                    if (url.length <= mediaUrl.length + 1) continue // 半截 URL（附件库 URL 根本身）不算
                    val refs = usedBy.getOrPut(url) { ArrayList() }
                    // A post repeating a URL is listed once; the map keeps URLs in order of first
                    // appearance.
                    if (rel !in refs) refs.add(rel)
                }
            }
            sftp = session.openChannel("sftp") as ChannelSftp
            sftp.connect(SshPublisher.CONNECT_TIMEOUT_MS)
            val files = ArrayList<MediaFile>()
            walk(sftp, absRoot, mediaUrl, files)
            // Newest modification first; equal times fall back to urlPath order.
            MediaScan(files.sortedWith(compareByDescending<MediaFile> { it.modified }.thenBy { it.urlPath }), usedBy, posts.size)
        } catch (e: PublishException) {
            throw e
        } catch (e: Exception) {
            throw PublishException(SshPublisher.describe(e))
        } finally {
            if (sftp != null) try { sftp.disconnect() } catch (_: Exception) {}
            try { session.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * 取文章目录下每个 .md 文件的相对路径与原始 markdown 文本：远端逐个 `cat`，
     * 每篇前后各用一行标记隔开。目录不存在或无输出时返回空。
     */
    private fun readPosts(session: Session, config: Config): List<Pair<String, String>> {
        val dir = PostRepository.postDir(config)
        val cmd = "cd '${SshPublisher.escape(dir)}' 2>/dev/null" +
            " && find . -type f -name '*.md' | LC_ALL=C sort" +
            " | while IFS= read -r f; do printf '${MARK_FILE}%s\\n' \"\$f\"; cat \"\$f\"; printf '\\n$MARK_END\\n'; done"
        val (code, out) = SshPublisher.exec(session, cmd)
        // A nonzero exit that is neither a missing directory nor blank output still goes on to
        // parsing.
        if (code != 0 && ("No such file" in out || out.isBlank())) return emptyList()
        // 输出按"@@@MEDIAFILE <相对路径>\n<正文>\n@@@MEDIAEND\n"逐篇排列；只收有收尾标记的篇目
        val result = ArrayList<Pair<String, String>>()
        var rel: String? = null
        val body = StringBuilder()
        // Turns "./notes/a.md" into "notes/a" and resets state so the next marker starts fresh.
        fun flush() { rel?.let { result.add(it.removePrefix("./").removeSuffix(".md") to body.toString()) }; body.setLength(0); rel = null }
        for (line in out.lineSequence()) {
            when {
                // A new file marker discards the body of a post that never reached its end marker.
                line.startsWith(MARK_FILE) -> { rel = line.removePrefix(MARK_FILE).trim(); body.setLength(0) }
                line.trim() == MARK_END -> flush()
                else -> if (rel != null) body.append(line).append('\n')
            }
        }
        return result
    }

    /** 递归列出 [absDir] 下全部文件，urlPath 取 [urlDir] 起；目录不存在返回空。 */
    private fun walk(sftp: ChannelSftp, absDir: String, urlDir: String, out: MutableList<MediaFile>) {
        val entries = try {
            sftp.ls(absDir)
        } catch (e: SftpException) {
            // 只有目录不存在算空；断线、没权限等照常报错，不把残缺的列表当结果。
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) return
            throw e
        }
        for (e in entries) {
            val name = e.filename
            if (name == "." || name == "..") continue
            val childAbs = "$absDir/$name"
            val childUrl = "$urlDir/$name"
            // Directories are descended recursively, so urlPath mirrors the directory structure
            // below urlDir.
            if (e.attrs.isDir) walk(sftp, childAbs, childUrl, out) else out.add(MediaFile(childAbs, childUrl, e.attrs.size, e.attrs.mTime.toLong()))
        }
    }

    /** trim、去掉 ?查询串/#锚点、解码 %XX。 */
    private fun normalizeUrl(raw: String): String {
        // Trailing sentence punctuation is dropped, so "/upload/a.png." becomes "/upload/a.png".
        var s = raw.trim().trimEnd('.', ',', ';', ':', '!')
        val cut = s.indexOfFirst { it == '?' || it == '#' }
        if (cut >= 0) s = s.substring(0, cut)
        // URLDecoder turns '+' into a space, so '+' is escaped first to stay literal; malformed
        // escapes leave s as it was.
        if ('%' in s) try { s = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") } catch (_: Exception) {}
        return s
    }

    private fun timestamp(): String {
        val fmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return fmt.format(Date())
    }

    /** 字节 → 可读大小（B / KB / MB / GB）。 */
    fun formatSize(bytes: Long): String = when {
        // Binary thresholds; for example, 1536 bytes gives "1.5 KB".
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024 * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
        else -> String.format(Locale.US, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)
    }

    /** Unix 秒 → "yyyy-MM-dd"（Asia/Shanghai）。 */
    fun formatTime(epochSeconds: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        // Seconds are multiplied by 1000 because Date expects milliseconds.
        return fmt.format(Date(epochSeconds * 1000))
    }
}
