/*
 * Moves posts and images on the remote site into a batch-based trash under the site root, then
 * lists, restores and purges them using shell commands and SFTP over SSH. Each remote operation
 * opens its own session and disconnects it when it ends. Moves into and out of trash go through
 * moveTo, which counts a move as done only when an echoed sentinel appears. Listing parses one
 * marker-framed script output into files, per-batch titles and post entries. Deleting a post also
 * moves images that only that post references, and reverses every move if the build fails.
 * Restores first check that no destination exists, and move nothing if any does.
 */
package io.github.dalvatro.blogpad

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.Session
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 远端回收站：文章和图片不直接删除，而是按批次搬进暂存目录，之后可以还原，也可以彻底清除。
 *
 *   <siteRoot>/.blogpad-trash/
 *     <TrashKind.MEDIA.dir>/<batch>/<相对站点根的路径>   图片
 *     <TrashKind.POSTS.dir>/<batch>/<相对站点根的路径>   文章 .md
 *
 * 每个批次目录里可以有一个 .blogpad-source 文件，记录这一批的来源标题。
 */
object TrashStore {

    /**
     * Every trash path is built as root/TRASH_DIR/<kind dir>/<batch>/<site-relative path>, so
     * restoring only has to put the root back in front of the relative path.
     */
    private const val TRASH_DIR = ".blogpad-trash"
    /**
     * These are line prefixes that frame sections in remote script output. A parser treats a line
     * that starts with one of them as a marker, and a line that trims to MARK_END as the end of a
     * section.
     */
    private const val MARK_FILE = "@@@FILE "
    private const val MARK_POST = "@@@POST "
    private const val MARK_MEDIA = "@@@MEDIA "
    private const val MARK_SRC = "@@@SRC "
    private const val MARK_END = "@@@END"

    /** batch id：时间戳，有 slug 时清洗后附在后面。 */
    fun newBatch(slug: String? = null): String {
        // The pattern gives a 15-character, zero-padded stamp, so batch ids sort lexically in time
        // order. formatBatchTime parses the same pattern in the same zone.
        val fmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }
        val ts = fmt.format(Date())
        // Each run of non-ASCII-alphanumerics becomes one dash, edge dashes are trimmed, and the
        // result is cut to 40 chars. For example, "my post.md" becomes "my-post-md". A slug made
        // only of non-Latin letters cleans to empty, which leaves the bare timestamp.
        val clean = (slug ?: "").replace(SLUG_CLEAN, "-").trim('-').take(40)
        return if (clean.isEmpty()) ts else "$ts-$clean"
    }

    /** 把选中的图片搬进回收站的新批次；至少搬成功一张时写 sidecar 并返回 batch id，否则返回空串。 */
    fun moveMediaToTrash(config: Config, targets: List<MediaFile>, title: String = ""): String {
        // Returns before any session is opened.
        if (targets.isEmpty()) return ""
        val root = siteRoot(config)
        val batch = newBatch()
        val trashBatch = "$root/$TRASH_DIR/${TrashKind.MEDIA.dir}/$batch"
        val session = SshPublisher.open(config)
        var moved = 0
        try {
            for (m in targets) {
                // An absolute path outside the root keeps its leading slash. That gives an empty
                // first segment, which isSafeRel rejects, so the file is skipped.
                val rel = m.remotePath.removePrefix("$root/")
                if (!isSafeRel(rel)) continue
                if (moveTo(session, m.remotePath, "$trashBatch/$rel")) moved++
            }
            if (moved > 0) writeSource(config, session, trashBatch, title)
        } catch (e: PublishException) {
            // The success path disconnects after the try, so each catch has to disconnect before
            // it rethrows. Other exceptions are wrapped into PublishException.
            runCatching { session.disconnect() }
            throw e
        } catch (e: Exception) {
            runCatching { session.disconnect() }
            throw PublishException(SshPublisher.describe(e))
        }
        runCatching { session.disconnect() }
        return if (moved > 0) batch else ""
    }

    /**
     * 删除一篇文章进回收站：搬走 .md，并在媒体配置就绪时一并搬走只被这篇文章引用的图片，然后构建。
     * 构建失败时把这次搬过的文件整批搬回并重新构建；中途出错同样整批搬回。还原走 [restorePost]。
     */
    fun deletePostToTrash(config: Config, path: String): DeletePostResult {
        val root = siteRoot(config)
        // The check runs before a session opens, so an unsafe path costs no remote work.
        if (!isSafeRel(path.removePrefix("$root/"))) {
            throw PublishException("文章路径不合法，已取消")
        }
        val session = SshPublisher.open(config)
        // rollback walks these pairs backwards, moving each dest back to its src.
        val done = ArrayList<Pair<String, String>>() // 已成功搬移 (src, dest)，按时间序
        val trashRoot = "$root/$TRASH_DIR"
        try {
            // readText yields null when cat exits nonzero, so a missing post fails here while done
            // is still empty.
            val content = readText(session, path)
                ?: throw PublishException("远端已经没有这个文件，可能已被其它方式删除：$path")
            // 标题取 front matter 里的 title，没有就用文件名
            val relName = path.removePrefix("$root/")
            val title = titleOf(content, relName.substringAfterLast('/'))
            val batch = newBatch(relName.substringAfterLast('/'))

            // 这篇文章里指向 media 根的引用
            val mediaUrl = config.mediaUrlRoot()
            // Holds normalized URL paths under the media URL root, with query strings and
            // fragments removed.
            val selfRefs = extractRefs(content, mediaUrl)
            // 其余活文章的引用（扫 <postDir>/**/*.md，排除本文）
            val otherRefs = HashSet<String>()
            // The post is still inside postDir at this point, so the scan returns it too, and the
            // comparison skips it. The scan's framing adds trailing newlines, which is why both
            // sides are trimmed.
            for (md in scanPostMarkdowns(session, PostRepository.postDir(config))) {
                if (md.trim() != content.trim()) otherRefs.addAll(extractRefs(md, mediaUrl))
            }
            // 回收站里其它待还原文章的引用同样保护
            for (md in scanPostMarkdowns(session, "$trashRoot/${TrashKind.POSTS.dir}")) otherRefs.addAll(extractRefs(md, mediaUrl))

            // 媒体配置就绪时才把只被本文引用的图一并搬走
            val mediaReady = config.mediaReady() == null
            // For example, selfRefs {a, b} and otherRefs {b} give [a].
            val toPrune = if (mediaReady) selfRefs.filterNot { it in otherRefs } else emptyList()
            // urlToRel returns null when mediaRoot is blank or the prefix does not match, and
            // those URLs are dropped.
            val mediaRels = toPrune.mapNotNull { urlToRel(config, it) }.filter { it.isNotEmpty() }

            // ① 搬 .md（这一步失败 = 什么都没发生，不用回滚）
            val postBatchDir = "$trashRoot/${TrashKind.POSTS.dir}/$batch"
            val postDest = "$postBatchDir/$relName"
            // When this fails, done is empty, so rollbackQuietly in the catch does nothing.
            if (!moveTo(session, path, postDest)) {
                throw PublishException("移入回收站失败，文章未改动")
            }
            // The move is recorded right after it succeeds, so any later failure moves the post
            // back.
            done.add(path to postDest)
            writeSource(config, session, postBatchDir, title)

            // ② 搬图，搬成功的写 sidecar
            val mediaBatchDir = "$trashRoot/${TrashKind.MEDIA.dir}/$batch"
            var mediaMoved = 0
            for (rel in mediaRels) {
                val src = "$root/$rel"
                val dest = "$mediaBatchDir/$rel"
                // A failed image move is skipped rather than fatal. Only successful moves enter
                // done and the count.
                if (moveTo(session, src, dest)) { done.add(src to dest); mediaMoved++ }
            }
            if (mediaMoved > 0) writeSource(config, session, mediaBatchDir, title)

            // ③ 构建；失败则整批搬回
            val (buildCode, buildOut) = build(session, root, config.buildCmd)
            if (buildCode != 0) {
                rollback(session, done)
                // The result of this rebuild is ignored. The reported error comes from the first
                // build.
                runCatching { build(session, root, config.buildCmd) } // 恢复原状也把静态站重建回去
                throw PublishException("构建失败，已整批退回，文章没有变动。\n\n${tail(buildOut)}")
            }
            return DeletePostResult(title, batch, mediaMoved)
        } catch (e: PublishException) {
            // This covers failures before the build, such as an unreadable post or an exception
            // during the image moves.
            rollbackQuietly(session, done)
            throw e
        } catch (e: Exception) {
            rollbackQuietly(session, done)
            throw PublishException(SshPublisher.describe(e))
        } finally {
            runCatching { session.disconnect() }
        }
    }

    // ─── 列表 ───

    /** 回收站里的图片文件（不含文章目录），按批次从新到旧排列；带上批次 sidecar 里的标题。 */
    fun listMediaTrash(config: Config): List<TrashFile> {
        // scanTrash opens a separate session of its own.
        val result = scanTrash(config, siteRoot(config), wantPosts = false)
        val titles = result.titles
        val list = ArrayList<TrashFile>()
        for (file in result.files) {
            val parts = file.rel.split('/')
            // An entry needs at least a directory and a file name. Everything under the posts
            // directory is left to listPostTrash.
            if (parts.size < 2 || parts[0] == TrashKind.POSTS.dir) continue
            val batch: String
            val rel: String
            // For example, "<media dir>/B/img/a.png" gives batch B and rel "img/a.png". Any other
            // top-level directory is treated as the batch itself.
            if (parts[0] == TrashKind.MEDIA.dir) {
                batch = parts[1]
                rel = parts.drop(2).joinToString("/")
            } else {
                batch = parts[0]
                rel = parts.drop(1).joinToString("/")
            }
            // The title is empty when the batch has no sidecar.
            list.add(TrashFile(file.abs, rel, batch, file.size, TrashKind.MEDIA, titles[batch] ?: ""))
        }
        // Batch ids start with the sortable stamp, so newest batches come first. Within a batch,
        // files are in path order.
        return list.sortedWith(compareByDescending<TrashFile> { it.batch }.thenBy { it.relPath })
    }

    /**
     * The posts come from a scan with wantPosts, so they carry titles, image counts and sizes.
     * Sorting by descending batch puts the newest first.
     */
    fun listPostTrash(config: Config): List<TrashPost> =
        scanTrash(config, siteRoot(config), wantPosts = true).posts
            .sortedByDescending { it.batch }

    // ─── 还原 ───

    /** 还原一批图片：搬回媒体树，绝不覆盖（目标已存在就整组拒绝）；build 为 true 时构建，失败报错。 */
    fun restoreMedia(config: Config, files: List<TrashFile>, build: Boolean): RestoreResult {
        if (files.isEmpty()) return RestoreResult(0, emptyList(), "")
        val root = siteRoot(config)
        val session = SshPublisher.open(config)
        try {
            // 目标存在性预检（不覆盖）：要么全还原，要么不动
            val dups = ArrayList<String>()
            for (f in files) {
                // Files whose relPath fails isSafeRel are left out of both the check and the move,
                // so they stay in trash.
                if (isSafeRel(f.relPath) && exists(session, "$root/${f.relPath}")) dups.add(f.relPath)
            }
            // Any conflict returns the conflicting paths with zero restored, before a single file
            // moves.
            if (dups.isNotEmpty()) return RestoreResult(0, dups, "")
            var restored = 0
            for (f in files) {
                // A failed move is only left uncounted, and the loop goes on.
                if (isSafeRel(f.relPath) && moveTo(session, f.remotePath, "$root/${f.relPath}")) restored++
            }
            // pruneDir tries each file's own directory and its batch directory. rmdir succeeds
            // only on empty ones, so a batch directory stays while other files remain in it.
            files.forEach { pruneDir(session, it.remotePath.substringBeforeLast('/'), batchDirOf(it)) }
            var output = ""
            if (build && restored > 0) {
                val (code, out) = build(session, root, config.buildCmd)
                output = out
                // The files stay restored when the build fails. The error carries the tail of the
                // build output.
                if (code != 0) throw PublishException("已还原，但构建失败。\n\n${tail(output)}")
            }
            return RestoreResult(restored, emptyList(), output)
        } catch (e: PublishException) {
            throw e
        } catch (e: Exception) {
            throw PublishException(SshPublisher.describe(e))
        } finally {
            runCatching { session.disconnect() }
        }
    }

    /**
     * 还原文章，连同同一批次里搬走的图片。
     * @param build true=原地整站重建（文章立刻上线）；false=只回文件，`.md` 的 draft 标记同步改成 true。
     */
    fun restorePost(config: Config, post: TrashPost, build: Boolean): RestoreResult {
        val root = siteRoot(config)
        val session = SshPublisher.open(config)
        try {
            // 文章和同批次的图一起搬回
            val moves = ArrayList<Pair<String, String>>() // src → dest
            moves.add(post.remotePath to "$root/${post.relPath}")
            // Images trashed under the same batch id go back with the post, each to its original
            // site-relative path.
            for ((mSrc, mRel) in batchMediaFiles(session, root, post.batch)) {
                moves.add(mSrc to "$root/$mRel")
            }
            // 目标存在性预检（不覆盖）：要么全还原，要么不动
            val dups = moves.filter { exists(session, it.second) }.map { it.second.removePrefix("$root/") }
            if (dups.isNotEmpty()) return RestoreResult(0, dups, "")
            var restored = 0
            for ((src, dest) in moves) if (moveTo(session, src, dest)) restored++
            // 清掉搬空了的批次目录
            pruneDir(session, "$root/$TRASH_DIR/${TrashKind.POSTS.dir}/${post.batch}")
            pruneDir(session, "$root/$TRASH_DIR/${TrashKind.MEDIA.dir}/${post.batch}")
            // This runs after the moves, so markAsDraft reads the restored file at its site path.
            // If it fails, it throws even though the files are already back.
            if (!build && restored > 0) markAsDraft(session, "$root/${post.relPath}")
            var output = ""
            if (build && restored > 0) {
                val (code, out) = build(session, root, config.buildCmd)
                output = out
                if (code != 0) throw PublishException("已还原，但构建失败。\n\n${tail(output)}")
            }
            return RestoreResult(restored, emptyList(), output)
        } catch (e: PublishException) {
            throw e
        } catch (e: Exception) {
            throw PublishException(SshPublisher.describe(e))
        } finally {
            runCatching { session.disconnect() }
        }
    }

    // ─── 彻底清除 ───

    fun purgeMedia(config: Config, files: List<TrashFile>): Int {
        if (files.isEmpty()) return 0
        // The trailing slash keeps a sibling directory whose name merely starts with the trash
        // name from matching.
        val guard = "${siteRoot(config)}/$TRASH_DIR/"
        val session = SshPublisher.open(config)
        var sftp: ChannelSftp? = null
        var removed = 0
        try {
            // A single SFTP channel serves every removal in this call.
            val c = session.openChannel("sftp") as ChannelSftp
            sftp = c
            c.connect(SshPublisher.CONNECT_TIMEOUT_MS)
            for (f in files) {
                if (!f.remotePath.startsWith(guard)) continue // 只删回收站内的
                // A ".." segment could climb out of the trash even when the prefix matches, so
                // such paths are skipped.
                if (f.remotePath.split('/').contains("..")) continue
                // A failed rm is not counted, and the remaining files are still tried.
                runCatching { c.rm(f.remotePath); removed++ }
            }
        } catch (e: PublishException) {
            runCatching { sftp?.disconnect() }
            runCatching { session.disconnect() }
            throw e
        } catch (e: Exception) {
            runCatching { sftp?.disconnect() }
            runCatching { session.disconnect() }
            throw PublishException(SshPublisher.describe(e))
        }
        // The SFTP channel is closed first. Pruning then runs rmdir as shell commands on the same
        // session.
        runCatching { sftp?.disconnect() }
        files.forEach { pruneDir(session, it.remotePath.substringBeforeLast('/'), batchDirOf(it)) }
        runCatching { session.disconnect() }
        return removed
    }

    fun purgePost(config: Config, post: TrashPost): Boolean {
        val root = siteRoot(config)
        val session = SshPublisher.open(config)
        return try {
            // 文章所在目录必须在回收站的文章目录下
            val postBatchDir = post.remotePath.substringBeforeLast('/')
            // Returns false without running any remote command. The finally block still
            // disconnects.
            if (!postBatchDir.startsWith("$root/$TRASH_DIR/${TrashKind.POSTS.dir}/")) return false
            val mediaBatchDir = "$root/$TRASH_DIR/${TrashKind.MEDIA.dir}/${post.batch}"
            // 文章目录和同批次的图片目录一起删，靠 BLOGPAD_RM_OK 哨兵确认成功
            val cmd = "rm -rf '${SshPublisher.escape(postBatchDir)}' '${SshPublisher.escape(mediaBatchDir)}' && echo BLOGPAD_RM_OK"
            val (code, out) = SshPublisher.exec(session, cmd)
            code == 0 && out.contains("BLOGPAD_RM_OK")
        } catch (e: PublishException) { throw e } catch (e: Exception) {
            throw PublishException(SshPublisher.describe(e))
        } finally {
            runCatching { session.disconnect() }
        }
    }

    // ─── 批量操作（同一连接） ───

    /** 批量还原文章及其同批次图片；任一目标已存在则整组拒绝。 */
    fun restorePosts(config: Config, posts: List<TrashPost>, build: Boolean): RestoreResult {
        if (posts.isEmpty()) return RestoreResult(0, emptyList(), "")
        val root = siteRoot(config)
        val session = SshPublisher.open(config)
        try {
            val moves = ArrayList<Pair<String, String>>() // src → dest
            for (post in posts) {
                // A post with an unsafe relPath is skipped along with all of its batch's images.
                if (!isSafeRel(post.relPath)) continue
                moves.add(post.remotePath to "$root/${post.relPath}")
                for ((mSrc, mRel) in batchMediaFiles(session, root, post.batch)) {
                    if (isSafeRel(mRel)) moves.add(mSrc to "$root/$mRel")
                }
            }
            // 目标存在性预检（不覆盖）：要么全还原，要么不动
            val dups = moves.filter { exists(session, it.second) }.map { it.second.removePrefix("$root/") }.distinct()
            if (dups.isNotEmpty()) return RestoreResult(0, dups, "")
            var restored = 0
            for ((src, dest) in moves) if (moveTo(session, src, dest)) restored++
            for (post in posts) {
                pruneDir(session, "$root/$TRASH_DIR/${TrashKind.POSTS.dir}/${post.batch}")
                pruneDir(session, "$root/$TRASH_DIR/${TrashKind.MEDIA.dir}/${post.batch}")
            }
            if (!build && restored > 0) {
                // markAsDraft returns quietly when a post cannot be read at its site path.
                for (post in posts) markAsDraft(session, "$root/${post.relPath}")
            }
            var output = ""
            if (build && restored > 0) {
                val (code, out) = build(session, root, config.buildCmd)
                output = out
                if (code != 0) throw PublishException("已还原，但构建失败。\n\n${tail(output)}")
            }
            return RestoreResult(restored, emptyList(), output)
        } catch (e: PublishException) {
            throw e
        } catch (e: Exception) {
            throw PublishException(SshPublisher.describe(e))
        } finally {
            runCatching { session.disconnect() }
        }
    }

    /** 批量彻底清除文章批次：所有删除串成一条命令执行，返回成功删除的篇数。 */
    fun purgePosts(config: Config, posts: List<TrashPost>): Int {
        if (posts.isEmpty()) return 0
        val root = siteRoot(config)
        val session = SshPublisher.open(config)
        try {
            val cmds = ArrayList<String>()
            // The index ties each sentinel to a post's position. Posts that fail the directory
            // check get no command, so they can never be counted.
            posts.forEachIndexed { index, post ->
                val postBatchDir = post.remotePath.substringBeforeLast('/')
                if (postBatchDir.startsWith("$root/$TRASH_DIR/${TrashKind.POSTS.dir}/")) {
                    val mediaBatchDir = "$root/$TRASH_DIR/${TrashKind.MEDIA.dir}/${post.batch}"
                    cmds.add("rm -rf '${SshPublisher.escape(postBatchDir)}' '${SshPublisher.escape(mediaBatchDir)}' && echo BLOGPAD_RM_OK_$index")
                }
            }
            if (cmds.isEmpty()) return 0
            // 每条带自己序号的哨兵，按哨兵统计成功数
            val (code, out) = SshPublisher.exec(session, "true; " + cmds.joinToString("; "))
            // A nonzero exit with no output means nothing was confirmed.
            if (code != 0 && out.isEmpty()) return 0
            // For example, with three posts and output holding only the _0 and _2 sentinels, the
            // count is 2.
            return posts.indices.count { out.contains("BLOGPAD_RM_OK_$it") }
        } catch (e: PublishException) {
            throw e
        } catch (e: Exception) {
            throw PublishException(SshPublisher.describe(e))
        } finally {
            runCatching { session.disconnect() }
        }
    }

    /** 清空回收站里某一类的整个目录。 */
    fun purgeAll(config: Config, kind: TrashKind): Boolean {
        val root = siteRoot(config)
        val targetDir = "$root/$TRASH_DIR/${kind.dir}"
        val guardSuffix = "/$TRASH_DIR/${kind.dir}"
        if (!targetDir.endsWith(guardSuffix)) {
            throw PublishException("回收站目录异常，已取消") // internal guard, unreachable in practice
        }
        val session = SshPublisher.open(config)
        try {
            // A missing directory also echoes the sentinel, so emptying an already absent kind
            // returns true.
            val cmd = "if [ -d '${SshPublisher.escape(targetDir)}' ]; then rm -rf '${SshPublisher.escape(targetDir)}' && echo BLOGPAD_RM_OK; else echo BLOGPAD_RM_OK; fi"
            val (code, out) = SshPublisher.exec(session, cmd)
            return code == 0 && out.contains("BLOGPAD_RM_OK")
        } catch (e: PublishException) { throw e } catch (e: Exception) {
            throw PublishException(SshPublisher.describe(e))
        } finally { runCatching { session.disconnect() } }
    }

    // ─── 内部 ───

    private fun siteRoot(config: Config): String {
        // For example, "/srv/site/" becomes "/srv/site". A root of "/" trims to empty and is
        // refused.
        val r = config.siteRoot.trimEnd('/')
        if (r.isEmpty()) throw PublishException("请先在设置里填写站点根目录")
        if (!r.startsWith("/")) throw PublishException("站点根目录必须是绝对路径")
        return r
    }

    /** 相对路径安全检查：不许空串、空段、. 和 ..。 */
    internal fun isSafeRel(rel: String): Boolean {
        // For example, "img/a.png" passes. "img//a.png", "./a", "../a" and "/img/a" fail, because
        // a leading slash produces an empty first segment.
        if (rel.isBlank()) return false
        val parts = rel.split('/')
        if (parts.isEmpty()) return true
        return parts.none { it.isEmpty() || it == ".." || it == "." }
    }

    private fun moveTo(session: Session, src: String, dest: String): Boolean {
        return try {
            // Creates the destination's parent first. The sentinel after && confirms that both
            // steps succeeded, and any exception yields false.
            val cmd = "mkdir -p '${SshPublisher.escape(dest.substringBeforeLast('/'))}' && mv '${SshPublisher.escape(src)}' '${SshPublisher.escape(dest)}' && echo BLOGPAD_MV_OK"
            val (code, out) = SshPublisher.exec(session, cmd)
            code == 0 && out.contains("BLOGPAD_MV_OK")
        } catch (_: Exception) {
            false
        }
    }

    /** 把这次调用搬过的文件按逆序搬回原处。 */
    private fun rollback(session: Session, done: List<Pair<String, String>>) {
        // Undoes moves in reverse order. Each step's failure is swallowed so the remaining moves
        // are still tried, and no sentinel is checked.
        for ((src, dest) in done.asReversed()) {
            runCatching { SshPublisher.exec(session, "mkdir -p '${SshPublisher.escape(src.substringBeforeLast('/'))}' && mv '${SshPublisher.escape(dest)}' '${SshPublisher.escape(src)}'") }
        }
    }

    private fun rollbackQuietly(session: Session, done: List<Pair<String, String>>) {
        // 没搬过任何东西就什么都不做
        if (done.isEmpty()) return
        rollback(session, done)
    }

    /**
     * buildCmd is appended as raw shell text after cd into the site root. The call returns the
     * exit code and the output.
     */
    private fun build(session: Session, root: String, buildCmd: String): Pair<Int, String> =
        SshPublisher.exec(session, "cd '${SshPublisher.escape(root)}' && $buildCmd")

    /** 远端路径是否存在。 */
    private fun exists(session: Session, path: String): Boolean = try {
        // Exit 0 from test -e means the path exists. An exec exception counts as not existing.
        SshPublisher.exec(session, "test -e '${SshPublisher.escape(path)}'").first == 0
    } catch (_: Exception) { false }

    /** 只删空目录：用 rmdir 逐个试，非空目录自然失败。 */
    private fun pruneDir(session: Session, vararg dirs: String) {
        for (dir in dirs) {
            // Blank entries are skipped, and errors, including rmdir on a non-empty directory, are
            // suppressed.
            if (dir.isBlank()) continue
            try { SshPublisher.exec(session, "rmdir '${SshPublisher.escape(dir)}' 2>/dev/null") } catch (_: Exception) {}
        }
    }

    /**
     * For example, remotePath "<trash>/<media dir>/B/img/a.png" with relPath "img/a.png" gives
     * "<trash>/<media dir>/B". Without that suffix, it falls back to the parent directory.
     */
    private fun batchDirOf(f: TrashFile): String =
        if (f.remotePath.endsWith("/${f.relPath}")) f.remotePath.dropLast(f.relPath.length + 1)
        else f.remotePath.substringBeforeLast('/')

    private fun markAsDraft(session: Session, postPath: String) {
        val raw = readText(session, postPath) ?: return
        val updated = try {
            // A null result from rewriteDraftFlag returns without writing anything.
            PostRepository.rewriteDraftFlag(raw, true)
        } catch (e: PublishException) {
            throw PublishException("文章已还原，但退回草稿状态失败：${e.message ?: "front matter 异常"}")
        } ?: return
        var sftp: ChannelSftp? = null
        try {
            val c = session.openChannel("sftp") as ChannelSftp
            sftp = c
            c.connect(SshPublisher.CONNECT_TIMEOUT_MS)
            // put writes the updated text as UTF-8 over the restored post.
            c.put(ByteArrayInputStream(updated.toByteArray(Charsets.UTF_8)), postPath)
        } catch (e: Exception) {
            runCatching { sftp?.disconnect() }
            throw PublishException("文章已还原，但退回草稿状态失败：${SshPublisher.describe(e)}")
        }
        runCatching { sftp?.disconnect() }
    }

    private fun writeSource(config: Config, session: Session, batchDir: String, title: String) {
        // A blank title writes no sidecar, so the listing shows an empty title for that batch.
        if (title.isBlank()) return
        var sftp: ChannelSftp? = null
        try {
            val c = session.openChannel("sftp") as ChannelSftp
            sftp = c
            c.connect(15000)
            // The listing scripts exclude files with this name, so the sidecar never appears as a
            // trash file.
            c.put(ByteArrayInputStream(title.toByteArray(Charsets.UTF_8)),
                "$batchDir/$SOURCE")
        } catch (_: Exception) {
            // sidecar 写不进去不影响回收
        }
        runCatching { sftp?.disconnect() }
    }

    private fun readText(session: Session, remotePath: String): String? = try {
        val (code, out) = SshPublisher.exec(session, "cat '${SshPublisher.escape(remotePath)}' 2>/dev/null")
        // A nonzero exit yields null, and stderr is discarded.
        if (code == 0) out else null
    } catch (_: Exception) {
        null
    }

    /** 读一棵树下全部 .md 正文（按路径排序，用 @@@FILE / @@@END 分隔）。 */
    private fun scanPostMarkdowns(session: Session, postDir: String): List<String> {
        // A missing directory exits 0 with no output and yields an empty list. Files are framed
        // one by one in byte-sorted path order.
        val script = "cd '${SshPublisher.escape(postDir)}' 2>/dev/null || exit 0; " +
            "find . -type f -name '*.md' | LC_ALL=C sort | while IFS= read -r f; do " +
            "printf '$MARK_FILE%s\\n' \"\$f\"; cat \"\$f\"; printf '\\n$MARK_END\\n'; done"
        val (code, output) = SshPublisher.exec(session, script)
        if (code != 0 && output.isBlank()) return emptyList()
        val result = ArrayList<String>()
        var inFile = false
        val body = StringBuilder()
        for (line in output.lineSequence()) {
            when {
                // A file marker opens a new body and an end marker closes it. Lines outside a
                // frame are ignored.
                line.startsWith(MARK_FILE) -> { inFile = true; body.setLength(0) }
                line.trim() == MARK_END -> {
                    // An end marker with no open file adds nothing.
                    if (inFile) result.add(body.toString())
                    inFile = false; body.setLength(0)
                }
                inFile -> body.append(line).append('\n')
            }
        }
        return result
    }

    private class ScanResult(
        val files: List<ScannedFile>,
        val posts: List<TrashPost>,
        val titles: Map<String, String>
    )

    private class ScannedFile(val abs: String, val rel: String, val size: Long)

    /** 一次 SSH 扫描回收站：文件清单与大小、批次 sidecar 标题；wantPosts 时再扫文章头部和各批次图片数。 */
    private fun scanTrash(config: Config, root: String, wantPosts: Boolean): ScanResult {
        val trash = "$root/$TRASH_DIR"
        val script = buildString {
            append("cd '${SshPublisher.escape(trash)}' 2>/dev/null || exit 0; ")
            // Each file is printed as MARK_FILE followed by rel|size, with the leading "./"
            // stripped and the byte count taken from wc -c with spaces removed.
            append("find . -type f ! -name '$SOURCE' 2>/dev/null | LC_ALL=C sort | while IFS= read -r f; do ")
            append("printf '$MARK_FILE%s|%s\\n' \"\${f#./}\" \"\$(wc -c < \"\$f\" | tr -d ' ')\"; done; ")
            // cut -d/ -f2 takes the batch name out of "<kind dir>/<batch>/<sidecar>". Media
            // sidecars are printed before post sidecars, so a post title overwrites a media title
            // for the same batch.
            append("for f in ${TrashKind.MEDIA.dir}/*/$SOURCE ${TrashKind.POSTS.dir}/*/$SOURCE; do [ -f \"\$f\" ] && { printf '$MARK_SRC%s\\n' \"\$(printf '%s' \"\$f\" | cut -d/ -f2)\"; cat \"\$f\"; printf '\\n$MARK_END\\n'; }; done; ")
            if (wantPosts) {
                // Only the first 1500 bytes of each post are sent, which is enough for titleOf to
                // read the front matter.
                append("if [ -d ${TrashKind.POSTS.dir} ]; then cd ${TrashKind.POSTS.dir} && find . -type f -name '*.md' | LC_ALL=C sort | while IFS= read -r f; do ")
                append("printf '$MARK_POST%s\\n' \"\$f\"; head -c 1500 \"\$f\"; printf '\\n$MARK_END\\n'; done; fi; ")
                // The cd returns to the trash directory because the branch above moved into the
                // posts directory. Each image line is counted toward its batch.
                append("cd '${SshPublisher.escape(trash)}' 2>/dev/null; find ${TrashKind.MEDIA.dir} -type f ! -name '$SOURCE' 2>/dev/null | while IFS= read -r f; do ")
                append("printf '$MARK_MEDIA%s\\n' \"\$f\"; done")
            }
        }
        val session = SshPublisher.open(config)
        try {
            // The exit code is ignored, and only the output is parsed.
            val output = SshPublisher.exec(session, script).second
            val files = ArrayList<ScannedFile>()
            val titles = HashMap<String, String>()
            val posts = LinkedHashMap<String, String>()
            val mediaCounts = HashMap<String, Int>()
            // Sections 2 and 3 collect body lines until MARK_END. File and media lines are
            // single-line records that leave the section unchanged.
            var section = 0 // 0 none, 2 src, 3 post
            var sectionKey = ""
            val body = StringBuilder()
            for (line in output.lineSequence()) {
                when {
                    line.startsWith(MARK_FILE) -> {
                        val rest = line.removePrefix(MARK_FILE)
                        // lastIndexOf keeps any '|' inside the path part of rel. bar > 0 requires
                        // a non-empty path, and an unparsable size becomes 0.
                        val bar = rest.lastIndexOf('|')
                        if (bar > 0) {
                            val rel = rest.substring(0, bar)
                            val size = rest.substring(bar + 1).trim().toLongOrNull() ?: 0L
                            files.add(ScannedFile("$trash/$rel", rel, size))
                        }
                    }
                    line.startsWith(MARK_SRC) -> { section = 2; sectionKey = line.removePrefix(MARK_SRC).trim(); body.setLength(0) }
                    line.startsWith(MARK_POST) -> { section = 3; sectionKey = line.removePrefix(MARK_POST).trim(); body.setLength(0) }
                    line.startsWith(MARK_MEDIA) -> {
                        val m = line.removePrefix(MARK_MEDIA).trim().split('/')
                        // For example, "<media dir>/B/img/a.png" splits into four parts and adds
                        // one to B. At least dir, batch and file are required.
                        if (m.size >= 3 && m[0] == TrashKind.MEDIA.dir) mediaCounts[m[1]] = (mediaCounts[m[1]] ?: 0) + 1
                    }
                    line.trim() == MARK_END -> {
                        // Titles are trimmed, while post heads are kept raw for titleOf.
                        if (section == 2) titles[sectionKey] = body.toString().trim()
                        else if (section == 3) posts[sectionKey] = body.toString()
                        section = 0
                    }
                    section != 0 -> body.append(line).append('\n')
                }
            }
            val list = posts.mapNotNull { (path, raw) ->
                val relAll = path.removePrefix("./")
                val parts = relAll.split('/')
                // A file lying directly in the posts directory has no batch and is dropped.
                if (parts.size < 2) return@mapNotNull null
                val batch = parts[0]
                val fileRel = parts.drop(1).joinToString("/")
                TrashPost(
                    "$trash/${TrashKind.POSTS.dir}/$relAll",
                    fileRel,
                    batch,
                    titleOf(raw, fileRel.substringAfterLast('/').removeSuffix(".md")),
                    mediaCounts[batch] ?: 0,
                    files.firstOrNull { it.rel.endsWith(relAll) }?.size ?: 0L,
                    formatBatchTime(batch)
                )
            }
            return ScanResult(files, list, titles)
        } catch (e: PublishException) {
            throw e
        } catch (e: Exception) {
            throw PublishException(SshPublisher.describe(e))
        } finally {
            runCatching { session.disconnect() }
        }
    }

    /** batch id 开头的时间戳 → yyyy-MM-dd HH:mm；解析不了返回空串。 */
    private fun formatBatchTime(batch: String): String {
        // The stamp contains no dash, so the text before the first dash is the stamp. It needs the
        // full 8+1+6 characters.
        val head = batch.substringBefore('-')
        if (head.length < 15) return ""
        return try {
            val src = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            }
            val d = src.parse(head.substring(0, 15)) ?: return ""
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            }.format(d)
        } catch (_: Exception) { "" }
    }

    /** 列出某批次回收站里的图片：(回收站内绝对路径, 原相对路径)。 */
    private fun batchMediaFiles(session: Session, root: String, batch: String): List<Pair<String, String>> {
        val dir = "$root/${TRASH_DIR}/${TrashKind.MEDIA.dir}/$batch"
        val script = "cd '${SshPublisher.escape(dir)}' 2>/dev/null || exit 0; " +
            "find . -type f ! -name '$SOURCE' | LC_ALL=C sort | while IFS= read -r f; do printf '%s\\n' \"\${f#./}\"; done"
        // The exit code is ignored, so a missing batch yields an empty list. Each pair holds the
        // path inside the trash and the site-relative path.
        return SshPublisher.exec(session, script).second.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { "$dir/$it" to it }
            .toList()
    }

    /** 绝对 URL 的协议 + 主机部分。 */
    private val ABSOLUTE_HOST = Regex("https?://[^/\\s\"'<>)]+")

    /** 正文里指向 media 根下的引用（正则扫，不解析 markdown）。 */
    private fun extractRefs(content: String, mediaUrl: String): Set<String> {
        if (mediaUrl.isEmpty()) return emptySet()
        // 去掉绝对 URL 的协议和主机，只按路径匹配
        val relContent = ABSOLUTE_HOST.replace(content, "")
        // A match stops at whitespace, quotes, angle brackets, parentheses or square brackets, so
        // markdown link syntax ends the URL.
        val regex = Regex(Regex.escape(mediaUrl) + "/[^\\s\"'<>()\\[\\]]*")
        val result = HashSet<String>()
        regex.findAll(relContent).forEach { m ->
            val url = normalizeUrl(m.value)
            // 只收 media 根下的路径
            if (url.startsWith("$mediaUrl/")) result.add(url)
        }
        return result
    }

    /** 引用 URL → 站点根相对路径（去 media URL 前缀，拼 mediaRoot）；前缀对不上或没配 mediaRoot 返回 null。 */
    private fun urlToRel(config: Config, url: String): String? {
        val mediaUrl = config.mediaUrlRoot()
        val root = config.mediaRoot.trim().trim('/')
        if (root.isEmpty()) return null
        val prefix = "$mediaUrl/"
        if (!url.startsWith(prefix)) return null
        // For example, URL "/media/a/b.png" with mediaUrl "/media" and mediaRoot "/static/media/"
        // gives "static/media/a/b.png".
        return "$root/${url.removePrefix(prefix)}"
    }

    private fun normalizeUrl(raw: String): String {
        // Strips punctuation that prose leaves after a URL, such as a sentence-ending period.
        var s = raw.trim().trimEnd('.', ',', ';', ':', '!')
        // 去查询串/锚点
        val qi = s.indexOfFirst { it == '?' || it == '#' }
        if (qi >= 0) s = s.substring(0, qi)
        // 解码一轮 %xx（路径里的空格/中文）
        if (s.contains('%')) {
            // Pre-encoding '+' keeps a literal plus from decoding into a space. For example,
            // "/media/a%20b+c.png" becomes "/media/a b+c.png", and a failed decode keeps the raw
            // text.
            try { s = java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") } catch (_: Exception) {}
        }
        return s
    }

    private fun titleOf(raw: String, fallback: String): String {
        // With front matter "---\ntitle: x\n---\n…", the cut stops at the closing fence. Without
        // that fence, the first 1500 characters are searched.
        val body = raw.substringBefore("\n---\n", raw.take(1500))
        body.lineSequence().forEach { ln ->
            val idx = ln.indexOf(':')
            if (idx > 0 && ln.substring(0, idx).trim() == "title") {
                // For example, `title: "Hello"` gives Hello. An empty value falls through to later
                // lines and then to fallback.
                val v = ln.substring(idx + 1).trim().removeSurrounding("\"").removeSurrounding("'")
                if (v.isNotEmpty()) return v
            }
        }
        return fallback
    }

    private fun tail(out: String, max: Int = 1200): String {
        val t = out.trim()
        if (t.isEmpty()) return ""
        // For example, 5000 characters of output give "…" plus the last 1200.
        return if (t.length <= max) t else "…" + t.takeLast(max)
    }

    private const val SOURCE = ".blogpad-source"
    /**
     * Matches runs of characters outside ASCII letters and digits, which newBatch replaces with a
     * single dash.
     */
    private val SLUG_CLEAN = Regex("[^A-Za-z0-9]+")
}
