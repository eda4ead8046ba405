/*
 * Manages Markdown posts on a remote site over SSH. Listing runs one shell command that prints the
 * head of every .md file between marker lines and parses the front matter of each. Reading fetches
 * one file over SFTP and splits it into managed fields, extra front-matter lines and the body.
 * Saving and draft flipping snapshot the raw bytes, write the file, run the configured build
 * command, and put the snapshot back if the build or an SFTP step fails. listPosts, readPost, save
 * and setDraft each open their own session and disconnect it in finally, and render writes values
 * with quote in a form that unquote reads back.
 */
package io.github.dalvatro.blogpad

import com.jcraft.jsch.ChannelSftp
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 文章管理：每次操作新建 SSH session，做完即断开。
 */
object PostRepository {

    /**
     * These marker lines frame each file in the listing output. The printf in listPosts and the
     * checks in parseListing must use the same text.
     */
    private const val MARK_FILE = "@@@FILE "
    private const val MARK_END = "@@@END"

    /** 列清单时每篇只读前这么多字节。 */
    private const val HEAD_BYTES = 1600

    /** 由编辑面板管理的字段；其余字段原样保留不碰。 */
    private val MANAGED = setOf("title", "slug", "date", "draft", "categories", "tags", "image")

    /**
     * Falls back to content/post when the configured subdirectory is empty or only slashes. For
     * example, siteRoot "/srv/blog/" and postDir "/posts/" give "/srv/blog/posts".
     */
    fun postDir(config: Config): String {
        val sub = config.postDir.trim('/').ifEmpty { "content/post" }
        return config.siteRoot.trimEnd('/') + "/" + sub
    }

    // ---------------------------------------------------------------- list

    fun listPosts(config: Config): List<PostMeta> {
        val dir = postDir(config)
        // The session is opened before try so that finally can disconnect it on every exit path.
        val session = SshPublisher.open(config)
        try {
            // 每篇只读开头一段，用标记行分隔各文件。
            val cmd = "cd '${SshPublisher.escape(dir)}' && " +
                "find . -type f -name '*.md' | LC_ALL=C sort | " +
                "while IFS= read -r f; do printf '$MARK_FILE%s\\n' \"\$f\"; " +
                "head -c $HEAD_BYTES \"\$f\"; printf '\\n$MARK_END\\n'; done"
            // LC_ALL=C makes sort use plain byte order. Each file appears as a MARK_FILE line,
            // then at most HEAD_BYTES bytes, then a newline and MARK_END, so a head without a
            // trailing newline still ends before the marker.
            val (code, out) = SshPublisher.exec(session, cmd)
            // A missing directory is recognised only by the "No such file" text that the failing
            // cd prints. Any other nonzero exit reports the end of the output through tail.
            if (code != 0 && out.contains("No such file")) {
                throw PublishException("文章目录不存在：$dir")
            }
            if (code != 0) throw PublishException("读取文章目录失败：$dir\n\n${tail(out)}")
            return parseListing(dir, out)
        } finally {
            runCatching { session.disconnect() }
        }
    }

    /**
     * Counts how often each category and tag occurs across all posts, then orders by count
     * descending and lowercase name ascending. Values differing only in case stay separate, so
     * tags [Go, go, Rust, go] give [go, Go, Rust].
     */
    fun buildTaxonomy(posts: List<PostMeta>): Taxonomy {
        fun rank(values: List<List<String>>): List<String> {
            val count = LinkedHashMap<String, Int>()
            for (list in values) for (v in list) count[v] = (count[v] ?: 0) + 1
            return count.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key.lowercase() })
                .map { it.key }
        }
        return Taxonomy(
            categories = rank(posts.map { it.categories }),
            tags = rank(posts.map { it.tags }),
            updatedAt = System.currentTimeMillis(),
        )
    }

    // ---------------------------------------------------------------- read

    fun readPost(config: Config, path: String): PostSource {
        val session = SshPublisher.open(config)
        var sftp: ChannelSftp? = null
        try {
            // sftp is assigned before connect, so finally can still disconnect a channel whose
            // connect threw.
            val channel = (session.openChannel("sftp") as ChannelSftp).also {
                sftp = it
                it.connect(SshPublisher.CONNECT_TIMEOUT_MS)
            }
            val stream = channel.get(path)!!
            // The whole file is held in memory and decoded as UTF-8 before parseSource splits it.
            val text = String(stream.readBytes(), Charsets.UTF_8)
            stream.close()
            return parseSource(path, text)
        } finally {
            runCatching { sftp?.disconnect() }
            runCatching { session.disconnect() }
        }
    }

    // ---------------------------------------------------------------- save

    /** 回滚要恢复的是原始字节，不是解码后的字符串。 */
    fun save(config: Config, draft: PostDraft, originalPath: String?): SaveResult {
        val siteRoot = config.siteRoot.trimEnd('/')
        val slug = SshPublisher.resolveSlug(draft.slug)
        val target = postDir(config) + "/" + slug + ".md"
        // render gets the resolved slug so the front matter matches the file name; a blank or null
        // date becomes the current time.
        val content = render(draft.copy(slug = slug), isoDate = draft.date)
        // Non-null only when an existing post is saved under a different path, meaning a rename.
        val movedFrom = originalPath?.takeIf { it != target }

        val session = SshPublisher.open(config)
        var sftp: ChannelSftp? = null
        // 两份原始字节：target 是上一版本，movedFrom 是改名时的源文件。
        var previous: ByteArray? = null
        var previousOriginal: ByteArray? = null
        try {
            val channel = (session.openChannel("sftp") as ChannelSftp).also {
                sftp = it
                it.connect(SshPublisher.CONNECT_TIMEOUT_MS)
            }
            // Snapshots are taken before any write. Null means nothing readable was there, which
            // rollback treats as "delete the new file".
            previous = readOrNull(channel, target)
            previousOriginal = movedFrom?.let { readOrNull(channel, it) }

            channel.put(ByteArrayInputStream(content.toByteArray(Charsets.UTF_8)), target)
            // The old file is removed only if it could be read. A failed rm is ignored, which
            // leaves both files on the server.
            if (movedFrom != null && previousOriginal != null) {
                runCatching { channel.rm(movedFrom) }
            }

            // The build runs from the site root, with config.buildCmd appended as given.
            val cmd = "cd '${SshPublisher.escape(siteRoot)}' && ${config.buildCmd}"
            val (code, out) = SshPublisher.exec(session, cmd)
            if (code != 0) {
                // The infix `and` does not short-circuit, so the movedFrom rollback still runs
                // when restoring target fails.
                val rolled = rollback(channel, target, previous) and
                    (movedFrom == null || rollback(channel, movedFrom, previousOriginal))
                // 回滚后用还原的文件重新构建一次。
                runCatching { SshPublisher.exec(session, cmd) }
                val how = if (rolled) "已回滚文章文件" else "文章文件没能回滚，服务器上仍是这次写入的内容"
                throw PublishException("构建失败，$how。\n\n${tail(out)}")
            }
            val url = SshPublisher.buildUrl(config, slug, draft.draft)
            return SaveResult(
                remotePath = target,
                url = url,
                renamedFrom = movedFrom,
                buildOutput = tail(out),
            )
        } catch (e: PublishException) {
            throw e
        } catch (e: Exception) {
            // A null sftp means the channel was never created, so nothing was written.
            sftp?.let {
                rollback(it, target, previous)
                if (movedFrom != null) rollback(it, movedFrom, previousOriginal)
            }
            throw PublishException(SshPublisher.describe(e))
        } finally {
            runCatching { sftp?.disconnect() }
            runCatching { session.disconnect() }
        }
    }

    /** 删除交给 TrashStore，移进远端回收站。 */
    fun delete(config: Config, path: String): DeletePostResult =
        TrashStore.deletePostToTrash(config, path)

    // ---------------------------------------------------------------- flip

    /**
     * 切草稿/发布：只改远端 front matter 的 draft 一行，然后重新构建。
     * 返回 false 表示远端已经是目标状态。
     */
    fun setDraft(config: Config, path: String, draft: Boolean): Boolean {
        val siteRoot = config.siteRoot.trimEnd('/')
        val session = SshPublisher.open(config)
        var sftp: ChannelSftp? = null
        var previous: ByteArray? = null
        try {
            val channel = (session.openChannel("sftp") as ChannelSftp).also {
                sftp = it
                it.connect(SshPublisher.CONNECT_TIMEOUT_MS)
            }
            // A missing file is an error here rather than a no-op. The bytes are kept for
            // rollback.
            val bytes = readOrNull(channel, path) ?: throw PublishException("远端已经没有这个文件：$path")
            previous = bytes

            // Null means the flag already has the requested value, so the method returns false
            // without writing or building.
            val updated = rewriteDraftFlag(String(bytes, Charsets.UTF_8), draft) ?: return false
            channel.put(ByteArrayInputStream(updated.toByteArray(Charsets.UTF_8)), path)

            val cmd = "cd '${SshPublisher.escape(siteRoot)}' && ${config.buildCmd}"
            val (code, out) = SshPublisher.exec(session, cmd)
            if (code != 0) {
                // The file is restored first, then rebuilt, so the site matches the file that is
                // back on the server.
                val rolled = rollback(channel, path, previous)
                // 回滚后用还原的文件重新构建一次。
                runCatching { SshPublisher.exec(session, cmd) }
                throw PublishException("构建失败，${if (rolled) "状态已还原" else "状态没能还原"}。\n\n${tail(out)}")
            }
            return true
        } catch (e: PublishException) {
            throw e
        } catch (e: Exception) {
            sftp?.let { rollback(it, path, previous) }
            throw PublishException(SshPublisher.describe(e))
        } finally {
            runCatching { sftp?.disconnect() }
            runCatching { session.disconnect() }
        }
    }

    /** 只动 front matter 里的 draft 一行；已经是目标值时返回 null。 */
    internal fun rewriteDraftFlag(raw: String, draft: Boolean): String? {
        // The text is scanned with LF line endings. It is rejoined with CRLF if any CRLF appeared
        // in the input.
        val crlf = raw.contains("\r\n")
        val text = raw.replace("\r\n", "\n")
        val lines = text.split('\n').toMutableList()
        val flag = "draft: $draft"

        // split always returns at least one element. A file not starting with "---" gets a new
        // block, so "hello" with true becomes "---\ndraft: true\n---\nhello", always with LF
        // endings.
        if (lines.isEmpty() || lines[0].trim() != "---") {
            // 没有 front matter：补一段最小的，别动正文。
            return "---\n$flag\n---\n" + text.trimStart('\n')
        }
        var close = -1
        for (i in 1 until lines.size) {
            if (lines[i].trim() == "---") {
                close = i
                break
            }
        }
        // An unclosed block is refused instead of guessed at, and nothing is written.
        if (close < 0) throw PublishException("这个文件的 front matter 没有闭合，请到编辑器里手动处理")
        // 只认顶格的键。
        for (i in 1 until close) {
            val line = lines[i]
            // Indented lines are skipped, so a nested key called draft is never changed.
            if (line.isEmpty() || line[0].isWhitespace()) continue
            val sep = line.indexOf(':')
            if (sep <= 0) continue
            if (line.substring(0, sep).trim() != "draft") continue
            // Any value other than true, ignoring case, counts as false. For example, "draft: yes"
            // with draft=false returns null.
            if (line.substring(sep + 1).trim().equals("true", true) == draft) return null
            lines[i] = flag
            return lines.joinToString(if (crlf) "\r\n" else "\n")
        }
        // front matter 里没有 draft 行：插在开头一行之后。
        lines.add(1, flag)
        return lines.joinToString(if (crlf) "\r\n" else "\n")
    }

    // ---------------------------------------------------------------- render

    /** 托管字段在前、extraFrontMatter 原样放在后面。没填的可选字段整行不写。 */
    fun render(draft: PostDraft, isoDate: String?): String {
        // Output order is title, date, draft and slug, then optional categories, tags and image,
        // then the extra lines. Trailing newlines on the body collapse to exactly one.
        val sb = StringBuilder()
        sb.append("---\n")
        sb.append("title: ").append(quote(draft.title)).append('\n')
        sb.append("date: ").append(isoDate?.ifBlank { nowIso() } ?: nowIso()).append('\n')
        sb.append("draft: ").append(draft.draft).append('\n')
        sb.append("slug: ").append(quote(draft.slug)).append('\n')

        val cats = splitList(draft.categories)
        // Categories and tags are written as inline lists of JSON-quoted strings. For example, "a,
        // b, a" becomes categories: ["a", "b"].
        if (cats.isNotEmpty()) sb.append("categories: [").append(cats.joinToString(", ") { quote(it) }).append("]\n")
        val tags = splitList(draft.tags)
        if (tags.isNotEmpty()) sb.append("tags: [").append(tags.joinToString(", ") { quote(it) }).append("]\n")

        val image = draft.coverImage.trim()
        if (image.isNotEmpty()) sb.append("image: ").append(quote(image)).append('\n')

        // Blank extra lines are dropped, so blank lines inside the block do not survive a save.
        for (line in draft.extraFrontMatter) if (line.isNotBlank()) sb.append(line).append('\n')
        sb.append("---\n\n")
        sb.append(draft.body.trimEnd('\n')).append('\n')
        return sb.toString()
    }

    /** JSONObject.quote 会把 / 写成 \/，Hugo 的 YAML front matter 不认这个转义，还原成 /。 */
    internal fun quote(value: String): String = JSONObject.quote(value).replace("\\/", "/")

    /**
     * Formats the current time with seconds and a numeric UTC offset in a fixed zone, independent
     * of the device locale.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }.format(Date())

    // ---------------------------------------------------------------- parse

    private fun parseListing(dir: String, out: String): List<PostMeta> {
        // Works as a small state machine. Lines before any MARK_FILE are ignored, and a section
        // whose MARK_END never arrives is dropped.
        val result = ArrayList<PostMeta>()
        var currentPath: String? = null
        val buf = StringBuilder()
        for (line in out.lineSequence()) {
            when {
                line.startsWith(MARK_FILE) -> {
                    currentPath = line.removePrefix(MARK_FILE).trim()
                    buf.setLength(0)
                }
                line.trim() == MARK_END -> {
                    currentPath?.let { result.add(buildMeta(dir, it, buf.toString())) }
                    buf.setLength(0)
                    currentPath = null
                }
                currentPath != null -> buf.append(line).append('\n')
            }
        }
        // Sorted by display date and then path, both descending. Posts without a readable date
        // have "" and sort last.
        return result.sortedWith(compareByDescending<PostMeta> { it.date }.thenByDescending { it.path })
    }

    /**
     * For rel "./notes/a.md" this gives slug "a", path dir + "/notes/a.md", and the title "a"
     * unless the front matter sets one.
     */
    private fun buildMeta(dir: String, rel: String, head: String): PostMeta {
        val fileName = rel.substringAfterLast('/').removeSuffix(".md")
        val fm = frontFields(head)
        val title = unquote(fm["title"].orEmpty()).ifBlank { fileName }
        val path = dir + "/" + rel.removePrefix("./")
        return PostMeta(
            path = path,
            slug = fileName,
            title = title,
            date = displayDate(fm["date"]),
            draft = fm["draft"]?.trim()?.equals("true", ignoreCase = true) == true,
            tags = parseList(fm["tags"]),
            categories = parseList(fm["categories"]),
        )
    }

    /** 把读到的原文拆成 Draft + 正文，供编辑界面回显。front matter 没闭合就当没有。 */
    private fun parseSource(path: String, raw: String): PostSource {
        // Both CRLF and lone CR become LF, so the body is always returned with LF endings.
        var text = raw.replace("\r\n", "\n").replace("\r", "\n")
        val fileName = path.substringAfterLast('/').removeSuffix(".md")
        val lines = text.split('\n').toMutableList()
        var closeIndex = -1
        if (lines.isNotEmpty() && lines[0].trim() == "---") {
            for (i in 1 until lines.size) {
                if (lines[i].trim() == "---") { closeIndex = i; break }
            }
        }

        val managed = LinkedHashMap<String, String>()
        val extra = ArrayList<String>()
        // closeIndex stays -1 when the block is unclosed. In that case the whole text is the body
        // and every managed field falls back to its default.
        if (closeIndex > 0) {
            val block = lines.subList(1, closeIndex)
            var i = 0
            while (i < block.size) {
                val line = block[i]
                val topLevel = line.isNotEmpty() && !line[0].isWhitespace()
                val key = if (topLevel) line.substringBefore(':', "").trim() else ""
                // Indented, keyless and unmanaged lines go to extra verbatim and in order, so
                // render writes them back after the managed fields.
                if (!topLevel || key.isEmpty() || key !in MANAGED) {
                    extra.add(line); i++; continue
                }
                val value = line.substringAfter(':', "").trim()
                // 块列表只是它各项的容器，跟着当前键一起消化掉，否则会在 extra 里留一条 "- x"。
                var j = i + 1
                // Consecutive "- " lines after a managed key are consumed even when the key has an
                // inline value. Only with an empty value are they joined, so "tags:" then "- a"
                // and "- b" gives "a,b".
                while (j < block.size && block[j].trimStart().startsWith("- ")) j++
                managed[key] = value.ifEmpty {
                    block.subList(i + 1, j).joinToString(",") { unquote(it.trimStart().removePrefix("- ").trim()) }
                }
                i = j
            }
            // Blank lines right after the closing "---" are stripped. render adds exactly one, so
            // repeated saves keep the same spacing.
            text = lines.drop(closeIndex + 1).joinToString("\n").trimStart('\n')
        }

        val meta = PostMeta(
            path = path,
            slug = fileName,
            title = unquote(managed["title"].orEmpty()).ifBlank { fileName },
            date = displayDate(managed["date"]),
            draft = managed["draft"]?.trim()?.equals("true", ignoreCase = true) == true,
            tags = parseList(managed["tags"]),
            categories = parseList(managed["categories"]),
        )
        // date keeps the unquoted original string rather than the display form, so saving keeps
        // the stored timestamp.
        val d = PostDraft(
            title = meta.title,
            slug = fileName,
            categories = parseList(managed["categories"]).joinToString(", "),
            tags = meta.tags.joinToString(", "),
            body = text,
            draft = meta.draft,
            date = managed["date"]?.let(::unquote),
            coverImage = unquote(managed["image"].orEmpty()),
            extraFrontMatter = extra,
        )
        return PostSource(meta = meta, draft = d, dateIso = d.date)
    }

    /**
     * A lighter parser for truncated listing heads. It stops at the closing line or the end of the
     * head, so a block cut off by HEAD_BYTES still yields its fields. A duplicate key keeps its
     * last value.
     */
    private fun frontFields(head: String): Map<String, String> {
        val text = head.replace("\r\n", "\n")
        val lines = text.split('\n')
        if (lines.isEmpty() || lines[0].trim() != "---") return emptyMap()
        val out = LinkedHashMap<String, String>()
        var i = 1
        while (i < lines.size) {
            val line = lines[i]
            if (line.trim() == "---") break
            val topLevel = line.isNotEmpty() && !line[0].isWhitespace()
            val sep = line.indexOf(':')
            if (!topLevel || sep <= 0) { i++; continue }
            val key = line.substring(0, sep).trim()
            val value = line.substring(sep + 1).trim()
            // An empty value followed by no list items is stored as "".
            if (value.isEmpty()) {
                val items = ArrayList<String>()
                var j = i + 1
                while (j < lines.size && lines[j].trimStart().startsWith("- ")) {
                    items.add(unquote(lines[j].trimStart().removePrefix("- ").trim()))
                    j++
                }
                if (items.isNotEmpty()) {
                    out[key] = items.joinToString(",")
                    i = j
                    continue
                }
            }
            out[key] = value
            i++
        }
        return out
    }

    /**
     * Accepts an inline list such as [a, "b"] or a plain comma string. It unquotes each item and
     * drops empty and repeated ones.
     */
    private fun parseList(value: String?): List<String> {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return emptyList()
        val inner = raw.removePrefix("[").removeSuffix("]")
        return inner.split(',').map { unquote(it.trim()) }.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * Double-quoted values are decoded as JSON first, which turns \" and \\ back into single
     * characters. If decoding fails, the quotes are just stripped. Single-quoted values are
     * stripped without unescaping.
     */
    private fun unquote(value: String): String {
        val v = value.trim()
        // 双引号值是 quote() 按 JSON 转义写的（\" \\），读回时要还原，否则每保存一次多一层反斜杠。
        if (v.length >= 2 && v.first() == '"' && v.last() == '"') {
            runCatching { JSONTokener(v).nextValue() as String }.getOrNull()?.let { return it }
        }
        return if (v.length >= 2 &&
            ((v.first() == '"' && v.last() == '"') || (v.first() == '\'' && v.last() == '\''))
        ) v.substring(1, v.length - 1) else v
    }

    /**
     * Needs a '-' as the fifth character. Values of 16 or more characters keep date, hour and
     * minute with T replaced by a space, values of 10 to 15 keep just the date, and anything else
     * shows as "".
     */
    private fun displayDate(value: String?): String {
        val raw = unquote(value.orEmpty())
        return when {
            raw.length >= 16 && raw[4] == '-' -> raw.substring(0, 16).replace('T', ' ')
            raw.length >= 10 && raw[4] == '-' -> raw.substring(0, 10)
            else -> ""
        }
    }

    /**
     * Unlike parseList, this does not unquote, because the values come from the editor's
     * comma-separated input.
     */
    private fun splitList(value: String): List<String> =
        value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    // ---------------------------------------------------------------- fs

    /**
     * 读远端原有内容做回滚快照——返回原始字节。读不到（如文件不存在）时返回 null，回滚时删除即可。
     */
    private fun readOrNull(sftp: ChannelSftp, path: String): ByteArray? = try {
        // Any failure, including a missing file or a null stream, yields null.
        val stream = sftp.get(path)!!
        val bytes = stream.readBytes()
        stream.close()
        bytes
    } catch (e: Exception) {
        null
    }

    /** 回滚成功返回 true。 */
    private fun rollback(sftp: ChannelSftp, path: String, previous: ByteArray?): Boolean =
        runCatching {
            // A null snapshot means no file existed before, so the written file is deleted instead
            // of overwritten.
            if (previous == null) sftp.rm(path)
            else sftp.put(ByteArrayInputStream(previous), path)
        }.isSuccess

    /**
     * Keeps the last max characters of the trimmed output, prefixed with an ellipsis when text was
     * cut.
     */
    private fun tail(text: String, max: Int = 1200): String {
        val t = text.trim()
        if (t.isEmpty()) return ""
        return if (t.length <= max) t else "…" + t.takeLast(max)
    }
}
