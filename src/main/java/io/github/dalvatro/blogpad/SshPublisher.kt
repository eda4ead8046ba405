/*
 * Publishes an article to a site server over SSH and uploads its media, using JSch sessions.
 * publish renders Markdown with front matter and opens a session whose host key must match the
 * saved fingerprint. It then checks that the post directory exists, backs up any existing file
 * over SFTP, writes the new file and runs the build command, restoring the backup if the build
 * exits nonzero. uploadMediaBatch names files by content hash so unchanged uploads are skipped,
 * and test runs a probe command. When a host key is unknown, FingerprintRepository keeps it as
 * pending so callers can show it for trust, and each session and channel is closed in finally
 * blocks.
 */
package io.github.dalvatro.blogpad

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.UserInfo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Vector

/**
 * 把文章落到 VPS 的文章目录，顺手编译站点。
 *
 * 安全几处约束都在这里：
 * - 主机指纹第一次留给用户看，手动"信任"过才允许真的传输，防中间人。
 * - 目标目录是否存在先探一下，不存在就停。
 * - 覆盖前先把旧文件内容读出来存住，构建失败立刻写回去。
 */
object SshPublisher {

    /**
     * Used for the session connect, every channel connect and the session socket timeout.
     */
    internal const val CONNECT_TIMEOUT_MS = 20_000
    /**
     * Upper bound on how long exec waits for a remote command to close its channel: 300000 ms.
     */
    private const val EXEC_TIMEOUT_MS = 5 * 60_000

    /**
     * Returns the remote path, the public URL (empty for drafts) and the tail of the build output;
     * failures surface as PublishException.
     */
    fun publish(config: Config, article: Article): PublishResult {
        val slug = resolveSlug(article.slug)
        val root = config.siteRoot.trimEnd('/')
        // Example: "/content/blog/" becomes "content/blog", and a blank or all-slash value falls
        // back to "content/post".
        val postDir = config.postDir.trim('/').ifEmpty { "content/post" }
        val remoteDir = "$root/$postDir"
        val remotePath = "$remoteDir/$slug.md"
        // The resolved slug is copied into the article so the front matter slug matches the file
        // name.
        val content = renderMarkdown(article.copy(slug = slug))

        val fpRepo = FingerprintRepository(config)
        val session = try {
            openSession(config, fpRepo)
        } catch (e: Exception) {
            // An untrusted host key makes check store it as pending, so the message can show that
            // fingerprint instead of the raw connect error.
            val pending = fpRepo.pendingFingerprint()
            if (pending != null) {
                throw PublishException("这台主机还没有被信任（指纹 $pending），请先到设置里点一次“测试连接”")
            }
            throw PublishException(describe(e))
        }

        var sftp: ChannelSftp? = null
        var backup: ByteArray? = null
        try {
            // 先看目标目录在不在，不在就停，绝不自己建。
            if (!exec(session, "test -d '${escape(remoteDir)}' && echo YES || echo NO").second.contains("YES")) {
                throw PublishException("远端目录不存在：$remoteDir")
            }

            sftp = session.openChannel("sftp") as ChannelSftp
            sftp.connect(CONNECT_TIMEOUT_MS)

            // 覆盖前把旧文件读住，构建翻车时把旧内容写回去。
            backup = try {
                // A failed read is taken to mean there was no earlier file, so backup stays null
                // and a rollback deletes the new file instead of restoring one.
                sftp.get(remotePath).run { readBytes().also { close() } }
            } catch (e: Exception) {
                null
            }

            sftp.put(ByteArrayInputStream(content.toByteArray(Charsets.UTF_8)), remotePath)

            // The build runs from the site root; its exit code decides success, and its merged
            // output is kept for the message.
            val build = exec(session, "cd '${escape(root)}' && ${config.buildCmd}")
            if (build.first != 0) {
                val rolled = rollback(sftp, remotePath, backup)
                val how = if (rolled) "已回滚文章文件" else "文章文件没能回滚，服务器上仍是这次写入的内容"
                throw PublishException("构建失败，$how。\n\n${tail(build.second)}")
            }

            return PublishResult(remotePath, buildUrl(config, slug, article.draft), tail(build.second))
        } catch (e: PublishException) {
            throw e
        } catch (e: Exception) {
            // Other failures, such as a failed put, try the same rollback; its outcome is ignored
            // because the original error is what gets reported.
            try {
                sftp?.let { rollback(it, remotePath, backup) }
            } catch (_: Exception) {
            }
            throw PublishException(describe(e))
        } finally {
            // Each disconnect is guarded so a close error cannot replace the returned result or
            // the exception already thrown.
            try {
                sftp?.disconnect()
            } catch (_: Exception) {
            }
            try {
                session.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /** 回滚成功返回 true。 */
    private fun rollback(sftp: ChannelSftp, remotePath: String, backup: ByteArray?): Boolean {
        // A null backup means the path did not exist before this publish.
        try {
            if (backup == null) {
                sftp.rm(remotePath)   // 原本不存在，删掉这个新文件
            } else {
                sftp.put(ByteArrayInputStream(backup), remotePath)
            }
        } catch (_: Exception) {
            return false
        }
        return true
    }

    /**
     * 把一批媒体（封面 / 图片 / 视频 / 音频）传到站点的媒体目录，
     * 返回 ref id → 远端绝对路径 + 站点 URL。
     *
     * 远端落盘用 `{slug}-{内容hash前8位}.{ext}`（封面为 `{slug}-cover-{hash}.{ext}`）：同图重传幂等。
     */
    fun uploadMediaBatch(
        config: Config,
        slugHint: String,
        items: List<MediaUpload>,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Map<String, MediaRef> {
        // Returns before opening any connection when there is nothing to upload.
        if (items.isEmpty()) return emptyMap()
        val root = config.siteRoot.trimEnd('/')
        if (root.isEmpty()) throw PublishException("请先在设置里填写站点根目录")
        // A non-null message from mediaReady aborts the whole batch before connecting.
        config.mediaReady()?.let { throw PublishException(it) }
        // 用 slugHint 规整出的 slug 当文件名前缀。
        val slug = resolveSlug(slugHint)
        // Keeps refs in item order; a duplicate id keeps the ref of the later item.
        val refs = LinkedHashMap<String, MediaRef>()

        val session = open(config)
        var sftp: ChannelSftp? = null
        try {
            // 每种资源各自目录，先都建好。
            items.map { it.kind }.distinct().forEach { kind ->
                ensureDir(session, "$root/${config.mediaDir(kind)}")
            }

            val channel = session.openChannel("sftp") as ChannelSftp
            sftp = channel
            channel.connect(CONNECT_TIMEOUT_MS)
            // Items go one at a time over a single SFTP channel; with three items onProgress
            // receives 1/3, 2/3, then 3/3.
            items.forEachIndexed { index, item ->
                val bytes = item.file.readBytes()
                val ext = safeExtension(item.displayName, item.kind)
                // The first 8 hex characters of the SHA-256, so identical bytes always map to the
                // same file name and remote path.
                val hash = contentHash(bytes).take(8)
                // 所有类型都按内容哈希命名：换了内容 → hash 换 → 新文件名。
                val fileName = when (item.kind) {
                    MediaKind.COVER -> "$slug-cover-$hash.$ext"
                    else -> "$slug-$hash.$ext"
                }
                val dir = "$root/${config.mediaDir(item.kind)}"
                val remotePath = "$dir/$fileName"
                val urlPath = config.mediaUrlDir(item.kind) + "/$fileName"
                // 封面换版后清理本文旧封面文件，其余类型靠哈希天然幂等不碰。
                if (item.kind == MediaKind.COVER) pruneOldCovers(channel, dir, slug, fileName)
                // A regular file with the same name and byte length counts as already uploaded; a
                // shorter, partly written file differs in size and is written again.
                if (!existsWithSize(channel, remotePath, bytes.size.toLong())) {
                    channel.put(ByteArrayInputStream(bytes), remotePath)
                }
                // The ref is recorded whether or not bytes were sent.
                refs[item.id] = MediaRef(remotePath, urlPath, fileName)
                onProgress(index + 1, items.size)
            }
            return refs
        } catch (e: PublishException) {
            throw e
        } catch (e: Exception) {
            throw PublishException(describe(e))
        } finally {
            try {
                sftp?.disconnect()
            } catch (_: Exception) {
            }
            try {
                session.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    private fun contentHash(data: ByteArray): String {
        // A 32-byte digest, rendered below as 64 lowercase hex characters.
        val md = MessageDigest.getInstance("SHA-256").digest(data)
        val sb = StringBuilder(md.size * 2)
        for (b in md) {
            // Masking turns the signed byte into 0..255; for example byte -1 becomes 255 and is
            // written as "ff".
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * Any stat failure, including a missing path, counts as absent so the caller uploads.
     */
    private fun existsWithSize(sftp: ChannelSftp, path: String, size: Long): Boolean = try {
        val a = sftp.lstat(path)
        !a.isDir && a.size == size
    } catch (_: Exception) {
        false
    }

    /** 删掉本文 `{slug}-cover-*.ext` 里除 [keep] 外的旧封面，幂等可重跑。 */
    private fun pruneOldCovers(sftp: ChannelSftp, dir: String, slug: String, keep: String) {
        // 正则同时认领带哈希和不带哈希的封面文件名。
        val pattern = Regex("^${Regex.escape(slug)}-cover(?:-[0-9a-f]{8})?\\.[a-z0-9]{1,6}$")
        // A listing failure skips pruning rather than failing the upload.
        val entries: Vector<ChannelSftp.LsEntry> = try {
            sftp.ls(dir)
        } catch (_: Exception) {
            return
        }
        for (entry in entries) {
            val name = entry.filename
            if (name == keep || entry.attrs.isDir) continue
            // For slug "trip", "trip-cover.jpg" and "trip-cover-0a1b2c3d.png" match, while
            // "trip-cover-x.jpg" and "trip-2-cover.jpg" do not.
            if (pattern.matches(name)) {
                try {
                    // A failed delete is ignored so one file cannot stop the batch.
                    sftp.rm("$dir/$name")
                } catch (_: Exception) {
                }
            }
        }
    }

    /** 从 displayName 取文件扩展名，取不到就按类型给默认值。 */
    private fun safeExtension(displayName: String?, kind: MediaKind): String {
        // Example: "Photo.JPEG" yields "jpeg" and "a.tar.gz" yields "gz"; a name without a dot
        // yields an empty string, so the default for the kind is used.
        val fromName = displayName?.substringAfterLast('.', "")?.lowercase(Locale.US)
            ?.filter { it.isLetterOrDigit() }
            ?.take(6)
            .orEmpty()
        if (fromName.isNotEmpty() && fromName.length <= 6) return fromName
        return when (kind) {
            MediaKind.IMAGE -> "jpg"
            MediaKind.VIDEO -> "mp4"
            MediaKind.AUDIO -> "mp3"
            MediaKind.COVER -> "jpg"
            MediaKind.OTHER -> "bin"
        }
    }

    /** 要上传的一份媒体。 */
    data class MediaUpload(val id: String, val kind: MediaKind, val file: File, val displayName: String)

    /** 已落盘媒体的最终位置：远端绝对路径 + 用于文章引用的 URL + 文件名。 */
    data class MediaRef(val remotePath: String, val urlPath: String, val fileName: String)

    /**
     * Opens a session with the same pending-fingerprint message as publish, for callers that then
     * open their own channels.
     */
    internal fun open(config: Config): Session {
        val repo = FingerprintRepository(config)
        try {
            return openSession(config, repo)
        } catch (e: Exception) {
            val pending = repo.pendingFingerprint()
            throw PublishException(
                pending?.let { "这台主机还没有被信任（指纹 $it），请先到设置里点一次“测试连接”" }
                    ?: describe(e)
            )
        }
    }

    internal fun ensureDir(session: Session, remoteDir: String) {
        // The marker is echoed only if mkdir succeeds, and both the exit code and the marker must
        // confirm; an existing directory passes because of -p.
        val res = exec(session, "mkdir -p '${escape(remoteDir)}' && echo BLOGPAD_MKDIR_OK")
        if (res.first != 0 || !res.second.contains("BLOGPAD_MKDIR_OK")) {
            throw PublishException("${remoteDir}\n\n${tail(res.second)}")
        }
    }

    /** 测试连接：成功返回系统信息，失败把异常文案还回去。顺带返回待信任的指纹。 */
    fun test(config: Config): Triple<Boolean, String, String?> {
        val fpRepo = FingerprintRepository(config)
        var session: Session? = null
        return try {
            session = openSession(config, fpRepo)
            // The last nonblank output line is the uname result, the kernel name and release,
            // shown to the user on success.
            val res = exec(session, "echo BLOGPAD_OK; uname -sr")
            if (res.first == 0) Triple(true, res.second.lines().lastOrNull { it.isNotBlank() } ?: "", null)
            else Triple(false, "命令执行失败（exit=${res.first}${res.second.trim()}", null)
        } catch (e: Exception) {
            val pending = fpRepo.pendingFingerprint()
            // Only this case fills the third element, letting the caller offer the fingerprint to
            // be saved as trusted.
            if (pending != null) Triple(false, "首次连接这台主机，请核对指纹后信任", pending)
            else Triple(false, describe(e), null)
        } finally {
            try {
                session?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    // ---------- 内部 ----------

    private fun openSession(config: Config, repo: FingerprintRepository): Session {
        val jsch = JSch()
        // Every host key check goes through the repository, so only the saved fingerprint lets a
        // connection proceed.
        jsch.hostKeyRepository = repo

        // An identity is loaded only for authType "key" with a nonblank key; a blank passphrase is
        // passed as null.
        if (config.authType == "key" && config.privateKey.isNotBlank()) {
            val keyBytes = normalizeKey(config.privateKey).toByteArray(Charsets.UTF_8)
            val pwd = config.passphrase.takeIf { it.isNotBlank() }?.toByteArray(Charsets.UTF_8)
            jsch.addIdentity("blogpad", keyBytes, null, pwd)
        }

        val session = jsch.getSession(config.user, config.host, config.port)
        if (config.authType == "password") session.setPassword(config.password)

        // With "yes", JSch rejects hosts that check does not report as OK instead of adding them.
        session.setConfig("StrictHostKeyChecking", "yes")
        session.setConfig(
            "PreferredAuthentications",
            if (config.authType == "password") "password,keyboard-interactive" else "publickey"
        )
        session.timeout = CONNECT_TIMEOUT_MS
        // A keepalive goes out every 15 s, and after 2 unanswered ones JSch drops the session.
        session.serverAliveInterval = 15_000
        session.serverAliveCountMax = 2
        session.connect(CONNECT_TIMEOUT_MS)
        return session
    }

    /** 统一换行符为 \n，并保证私钥以换行结尾。 */
    private fun normalizeKey(raw: String): String {
        // Example: "KEY\r\n\r\n" trims to "KEY" and is returned as "KEY\n".
        val cleaned = raw.replace("\r\n", "\n").replace("\r", "\n").trim()
        return if (cleaned.endsWith("\n")) cleaned else "$cleaned\n"
    }

    /** 同步执行命令，返回 (exit, 合并的 stdout+stderr)；超时未结束则抛异常。 */
    internal fun exec(session: Session, command: String): Pair<Int, String> {
        val channel = session.openChannel("exec") as ChannelExec
        try {
            channel.setCommand(command)
            val errStream = ByteArrayOutputStream()
            channel.setErrStream(errStream)
            // stdout 和 stderr 一样由 JSch 直接写进缓冲，命令一直不关输出时下面的 deadline 照样生效。
            val out = ByteArrayOutputStream()
            channel.setOutputStream(out)

            channel.connect(CONNECT_TIMEOUT_MS)

            val deadline = System.currentTimeMillis() + EXEC_TIMEOUT_MS
            // Polls every 80 ms until the channel closes or the deadline passes.
            while (!channel.isClosed && System.currentTimeMillis() < deadline) {
                Thread.sleep(80)
            }
            val stdout = out.toString("UTF-8")
            // -1 is used only while the channel is still open, and that case throws next, so
            // callers always receive a real exit status.
            val exit = if (channel.isClosed) channel.exitStatus else -1
            // Stdout comes first and stderr after it, so their original interleaving is not kept.
            val combined = (stdout + errStream.toString("UTF-8")).trim()
            // The exception message is the command text itself.
            if (!channel.isClosed) throw PublishException(command)
            return exit to combined
        } finally {
            try {
                channel.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /** 规整成 slug；结果为空时按当前时间生成一个。 */
    fun resolveSlug(raw: String): String {
        // Example: "  Hello World!! 2 " lowercases to "hello world!! 2", each disallowed run
        // becomes "-", giving "hello-world-2".
        val slug = raw.trim().lowercase(Locale.US)
            .replace(Regex("[^a-z0-9_-]+"), "-")
            .replace(Regex("-{2,}"), "-")
            .trim('-')
        if (slug.isNotEmpty()) return slug
        // Input with no allowed characters, such as an all-Chinese title, gets "post-" plus a
        // timestamp instead.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }.format(Date())
        return "post-$stamp"
    }

    /** 生成带 front matter 的 Markdown 文本。 */
    fun renderMarkdown(article: Article): String {
        // Formats the current time with its zone offset for the date field.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }
        val q: (String) -> String = PostRepository::quote   // 统一成双引号，和编辑器保存的写法一致
        return buildString {
            append("---\n")
            append("title: ").append(q(article.title)).append('\n')
            // The date is the render time rather than a stored value, so every republish updates
            // it.
            append("date: ").append(fmt.format(Date())).append('\n')
            append("draft: ").append(article.draft).append('\n')
            append("slug: ").append(q(article.slug)).append('\n')
            // Empty category or tag lists omit the key entirely rather than writing an empty list.
            splitList(article.categories).let { if (it.isNotEmpty()) append("categories: [").append(it.joinToString(", ") { v -> q(v) }).append("]\n") }
            splitList(article.tags).let { if (it.isNotEmpty()) append("tags: [").append(it.joinToString(", ") { v -> q(v) }).append("]\n") }
            append("---\n\n")
            // Trailing newlines on the body are collapsed to exactly one.
            append(article.body.trimEnd('\n')).append('\n')
        }
    }

    /**
     * Example: "a, b,,a " becomes ["a", "b"].
     */
    private fun splitList(raw: String): List<String> = raw.split(',')
        .map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    internal fun buildUrl(config: Config, slug: String, draft: Boolean): String {
        // Drafts get an empty URL.
        if (draft) return ""
        val template = config.linkTemplate.trim()
        // Every "{slug}" is replaced; with template "/p/{slug}.html" and slug "trip" the result is
        // "/p/trip.html".
        return if (template.isNotEmpty()) template.replace("{slug}", slug)
        else "${config.siteBase()}/archives/$slug/"
    }

    /**
     * For use inside single quotes: each quote becomes '\'' which closes the quote, adds an
     * escaped one and reopens, so it's becomes it'\''s.
     */
    internal fun escape(arg: String) = arg.replace("'", "'\\''")

    private fun tail(text: String, max: Int = 2000): String {
        val t = text.trim()
        if (t.isEmpty()) return ""
        // Keeps the end of the output, the last 2000 characters.
        return if (t.length <= max) t else t.takeLast(max)
    }

    internal fun describe(e: Exception): String {
        // A null message falls back to the exception class name.
        val msg = e.message ?: e.javaClass.simpleName
        // The first matching substring wins, so a message containing both "Auth fail" and
        // "timeout" reports the auth failure; anything unmatched passes through as is.
        return when {
            msg.contains("Auth fail") || msg.contains("Auth cancel") -> "认证失败：检查用户名、私钥（口令）或密码"
            msg.contains("UnknownHostKey") -> "主机指纹未被信任：请先在设置里点一次“测试连接”"
            msg.contains("Connection refused") -> "连接被拒绝：检查主机地址和端口，确认 SSH 服务在运行"
            msg.contains("timeout") || msg.contains("Timeout") -> "连接超时：检查网络、主机地址和端口"
            msg.contains("invalid privatekey") || msg.contains("passphrase") -> "私钥无法读取：确认私钥完整、口令正确"
            msg.contains("Host is not allowed") || msg.contains("java.net.UnknownHost") ->
                "无法解析主机名：检查地址是否写错"
            else -> msg
        }
    }

    /**
     * 只认设置里保存的主机指纹；尚未信任的主机把指纹记下来供用户核对。
     */
    private class FingerprintRepository(private val config: Config) : HostKeyRepository {

        /** 本会话里见到但还没信任的指纹，"测试连接"时回显给用户看。 */
        private var pending: HostKey? = null
        /**
         * Used only to format fingerprints for comparison and display.
         */
        private val probe = JSch()

        fun pendingFingerprint(): String? =
            pending?.getFingerPrint(probe)

        override fun getKnownHostsRepositoryID() = "blogpad"
        /**
         * No keys are stored here; trust comes only from the saved fingerprint in config.
         */
        override fun getHostKey(): Array<HostKey> = emptyArray()
        override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
        override fun remove(host: String, type: String, key: ByteArray?) = Unit
        override fun remove(host: String, type: String) = Unit
        /**
         * A key offered for adding is only kept as pending, never saved.
         */
        override fun add(hostkey: HostKey, ui: UserInfo?) { pending = hostkey }

        override fun check(host: String?, key: ByteArray): Int {
            // Without a host nothing can be matched, so the key is reported as not included.
            if (host == null) return HostKeyRepository.NOT_INCLUDED
            val hk = try { HostKey(host, key) } catch (e: Exception) { return HostKeyRepository.NOT_INCLUDED }
            val fp = try { hk.getFingerPrint(probe) } catch (e: Exception) { return HostKeyRepository.NOT_INCLUDED }

            val trusted = config.hostFingerprint.trim()
            return when {
                // OK only when the trimmed saved fingerprint equals the computed one exactly.
                trusted.isNotEmpty() && trusted == fp -> HostKeyRepository.OK
                trusted.isEmpty() -> {
                    // 没信任记录：记下来等用户点头，但这次连接不放行
                    pending = hk
                    HostKeyRepository.NOT_INCLUDED
                }
                else -> {
                    // 指纹对不上了：拒绝，绝不自动覆盖
                    HostKeyRepository.NOT_INCLUDED
                }
            }
        }
    }
}
