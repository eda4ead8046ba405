/*
 * Shows the posts in the trash and lets the user select them by tap, act on one post from a
 * long-press menu, restore (with or without rebuild), purge the selection, or empty the whole post
 * trash. Every operation follows the same path: setBusy(true), reload a config snapshot on the
 * main thread, run one TrashStore call on the single worker thread, then post the outcome back
 * through mainHandler, which usually ends in load() to refresh the list. The busy flag gates every
 * user action. applyBottomState recomputes all button states from busy, selected and posts, so it
 * must run after any of them changes.
 */
package io.github.dalvatro.blogpad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 文章回收站：浏览回收站里的文章，逐篇或批量还原、彻底删除。
 */
class PostTrashActivity : Activity() {

    /**
     * Holds the default only until onCreate. After that it is replaced by ConfigStore.load in
     * onCreate and on every load().
     */
    private var config: Config = Config()
    /**
     * A single thread, so background jobs run one at a time in submission order, and a reload
     * queued after an operation always sees that operation's result.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    private var posts: List<TrashPost> = emptyList()
    /**
     * Selection is keyed by remote path, not list position, so it survives a reload. load() drops
     * the keys whose posts are no longer listed.
     */
    private val selected = LinkedHashSet<String>()   // remote path
    /**
     * True while a background job runs, and also left true for good when the config check in
     * onCreate fails. That keeps every action disabled behind the dialog.
     */
    private var busy = false

    /**
     * The adapter reads posts and selected directly, so any change to either must be followed by
     * notifyDataSetChanged.
     */
    private val adapter = PostTrashAdapter()

    private lateinit var listView: ListView
    private lateinit var tvSummary: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnRefresh: TextView
    private lateinit var btnPurgeAll: TextView
    private lateinit var btnSelectAll: TextView
    private lateinit var btnPrimary: Button
    private lateinit var btnDanger: Button

    // 后台任务的结果经它回到主线程；页面已结束或销毁后不再分发
    private val mainHandler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            // Handler.post wraps the Runnable in a Message that passes through here, so results
            // from jobs that finish after the screen closes are silently dropped.
            if (!isFinishing && !isDestroyed) super.dispatchMessage(msg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_trash)

        listView = findViewById(R.id.listPostTrash)
        tvSummary = findViewById(R.id.tvSummary)
        tvEmpty = findViewById(R.id.tvEmpty)
        progress = findViewById(R.id.progress)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnPurgeAll = findViewById(R.id.btnPurgeAll)
        btnSelectAll = findViewById(R.id.btnSelectAll)
        btnPrimary = findViewById(R.id.btnPrimary)
        btnDanger = findViewById(R.id.btnDanger)

        config = ConfigStore.load(this)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> toggle(position) }
        // Returning true consumes the long press, so the item click (toggle) does not also fire.
        listView.setOnItemLongClickListener { _, _, position, _ ->
            posts.getOrNull(position)?.let { showActions(it) }
            true
        }
        btnRefresh.setOnClickListener { if (!busy) load() }
        btnPurgeAll.setOnClickListener { confirmPurgeAll() }
        btnSelectAll.setOnClickListener { toggleSelectAll() }
        btnPrimary.setOnClickListener { onRestore() }
        btnDanger.setOnClickListener { onPurge() }

        // 配置不完整时不加载，提示返回或去设置
        val gap = config.connectionReady() ?: config.siteReady()
        if (gap != null) {
            AlertDialog.Builder(this)
                .setTitle("还进不了回收站")
                .setMessage(gap)
                .setNegativeButton("返回") { _, _ -> finish() }
                .setPositiveButton("去设置") { _, _ ->
                    startActivity(Intent(this, SettingsActivity::class.java))
                    finish()
                }
                .show()
            // setBusy is not used here, so no progress bar appears. Only the flag is raised, and
            // the buttons are dimmed.
            busy = true
            applyBottomState()
        } else {
            load()
        }
    }

    override fun onResume() {
        super.onResume()
        // 回到页面时刷新已有列表
        if (!busy && posts.isNotEmpty()) load()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupts a running job. Anything it posts afterwards is filtered out by mainHandler.
        worker.shutdownNow()
    }

    // ---------- 选择 ----------

    private fun toggle(position: Int) {
        if (busy) return
        val post = posts.getOrNull(position) ?: return
        // add returns false when the path is already present, so a second tap removes it.
        if (!selected.add(post.remotePath)) selected.remove(post.remotePath)
        adapter.notifyDataSetChanged()
        applyBottomState()
    }

    private fun toggleSelectAll() {
        if (busy || posts.isEmpty()) return
        // Only a full selection is cleared. Any partial one becomes full, e.g. 1 of 3 selected
        // becomes all 3.
        if (selected.size == posts.size) selected.clear()
        else {
            selected.clear()
            posts.forEach { selected.add(it.remotePath) }
        }
        adapter.notifyDataSetChanged()
        applyBottomState()
    }

    /**
     * The result follows list order, not the order in which items were selected.
     */
    private fun selectedPosts(): List<TrashPost> = posts.filter { it.remotePath in selected }

    private fun applyBottomState() {
        val empty = selected.isEmpty()
        val active = !busy && !empty
        btnPrimary.isEnabled = active
        btnPrimary.alpha = if (active) 1f else 0.4f
        btnDanger.isEnabled = active
        btnDanger.alpha = if (active) 1f else 0.4f
        btnSelectAll.isEnabled = !busy && posts.isNotEmpty()
        btnSelectAll.alpha = if (btnSelectAll.isEnabled) 1f else 0.4f
        btnSelectAll.text =
            if (posts.isNotEmpty() && selected.size == posts.size) "取消全选" else "全选"
        btnPurgeAll.isEnabled = !busy && posts.isNotEmpty()
        btnPurgeAll.alpha = if (btnPurgeAll.isEnabled) 1f else 0.4f
        btnPrimary.text = if (empty) "还原" else "还原 (${selected.size})"
        btnDanger.text = if (empty) "彻底删除" else "彻底删除 (${selected.size})"
    }

    // ---------- 加载 ----------

    private fun load() {
        setBusy(true, "正在读取回收站…")
        // The config is reread on every load so that settings changed elsewhere take effect. The
        // snapshot is captured here and handed to the worker, so the background job does not read
        // the field.
        val snapshot = ConfigStore.load(this)
        config = snapshot
        worker.execute {
            try {
                val loaded = TrashStore.listPostTrash(snapshot)
                mainHandler.post {
                    posts = loaded
                    // Prunes selections whose posts vanished, e.g. selected {a,b} and loaded [b,c]
                    // leaves {b}.
                    selected.retainAll(loaded.map { it.remotePath }.toSet())
                    // A null label leaves the summary text alone, because applyEmptyState writes
                    // it just after.
                    setBusy(false, null)
                    adapter.notifyDataSetChanged()
                    applyEmptyState()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    posts = emptyList()
                    selected.clear()
                    adapter.notifyDataSetChanged()
                    applyEmptyState()
                    setBusy(false, null)
                    // Must come after applyEmptyState, which would otherwise overwrite this error
                    // text with the empty-trash message.
                    tvEmpty.text = "读取失败：" + (e.message ?: e.javaClass.simpleName)
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun applyEmptyState() {
        if (posts.isEmpty()) {
            tvEmpty.text = "回收站是空的。\n\n删除文章时会先搬到这里，线上当场 404，随时可以搬回去。"
            tvEmpty.visibility = View.VISIBLE
            tvSummary.text = "没有可还原的文章"
        } else {
            tvEmpty.visibility = View.GONE
            // E.g. two posts with 2 and 0 attachments give "共 2 篇 · 带着 2 个附件".
            val attachments = posts.sumOf { it.attachmentCount }
            tvSummary.text = "共 ${posts.size} 篇 · 带着 $attachments 个附件"
        }
    }

    // ---------- 长按 ----------

    private fun showActions(post: TrashPost) {
        if (busy) return
        // The attachment note is added to all three menu entries, and only when the post has
        // attachments.
        val extra = if (post.attachmentCount > 0) "，连 ${post.attachmentCount} 个附件一起" else ""
        AlertDialog.Builder(this)
            .setTitle(post.title.ifEmpty { post.relPath.substringAfterLast('/') })
            .setItems(arrayOf(
                "还原$extra（不构建）",
                "还原${extra}并构建",
                "彻底删除$extra",
            )) { _, which ->
                when (which) {
                    // The indices follow the order of the item array above.
                    0 -> runRestore(listOf(post), rebuild = false)
                    1 -> runRestore(listOf(post), rebuild = true)
                    // Restores start at once, but purging still goes through its confirmation
                    // dialog.
                    2 -> confirmPurge(listOf(post))
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---------- 还原 ----------

    private fun onRestore() {
        // The neutral and positive buttons differ only in the rebuild flag passed to runRestore.
        val targets = selectedPosts()
        if (targets.isEmpty() || busy) return
        val attachments = targets.sumOf { it.attachmentCount }
        val extra = if (attachments > 0) "连 $attachments 个附件一起" else ""
        AlertDialog.Builder(this)
            .setTitle("还原 ${targets.size} 篇")
            .setMessage(
                "把选中的文章$extra" +
                    "搬回原来的位置。\n\n" +
                    "「还原并构建」直接重新上线；" +
                    "「仅还原」先退回草稿，由你自己决定改还是发。"
            )
            .setNegativeButton("取消", null)
            .setNeutralButton("仅还原") { _, _ -> runRestore(targets, rebuild = false) }
            .setPositiveButton("还原并构建") { _, _ -> runRestore(targets, rebuild = true) }
            .show()
    }

    /**
     * Works on the list passed in, not the live selection, so it serves both the long-press path
     * and the bulk path.
     */
    private fun runRestore(targets: List<TrashPost>, rebuild: Boolean) {
        if (targets.isEmpty()) return
        setBusy(true, if (rebuild) "正在搬回并构建…" else "正在搬回…")
        val snapshot = ConfigStore.load(this)
        worker.execute {
            try {
                val result = TrashStore.restorePosts(snapshot, targets, rebuild)
                mainHandler.post {
                    setBusy(false, null)
                    // On conflict the method returns without clearing the selection or reloading,
                    // so the list and checked rows stay as they were.
                    if (result.conflicts.isNotEmpty()) {
                        // 有冲突时整批不还原，列出被占用的位置
                        AlertDialog.Builder(this)
                            .setTitle("原位置已经有同名文件")
                            .setMessage(
                                "下面这些位置被占了，一个都没还原，回收站里的东西原样留着：\n\n" +
                                    result.conflicts.joinToString("\n")
                            )
                            .setPositiveButton("知道了", null)
                            .show()
                        applyEmptyState()
                        // Leaves only the posted lambda, skipping the success toast and the
                        // reload.
                        return@post
                    }
                    val how = if (rebuild) "，已重新构建" else "，已退回草稿：线上仍是 404"
                    toast("已还原 ${targets.size} 篇$how")
                    selected.clear()
                    // load() raises busy again right away, so the buttons stay disabled until the
                    // refreshed list arrives.
                    load()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    // On an exception the selection and list are kept, with no reload.
                    setBusy(false, null)
                    applyEmptyState()
                    AlertDialog.Builder(this)
                        .setTitle("还原失败")
                        .setMessage(e.message ?: e.javaClass.simpleName)
                        .setPositiveButton("知道了", null)
                        .show()
                }
            }
        }
    }

    // ---------- 彻底删除 ----------

    private fun onPurge() {
        val targets = selectedPosts()
        if (targets.isEmpty() || busy) return
        confirmPurge(targets)
    }

    /**
     * Has no busy check of its own, because both callers check before calling.
     */
    private fun confirmPurge(targets: List<TrashPost>) {
        // Only the first six file names are listed. E.g. 8 targets show 6 names plus "… 还有 2 篇".
        val names = targets.take(6).joinToString("\n") { "· " + it.relPath.substringAfterLast('/') }
        val more = if (targets.size > 6) "\n… 还有 ${targets.size - 6} 篇" else ""
        val attachments = targets.sumOf { it.attachmentCount }
        val withAttachments = if (attachments > 0) "连同 $attachments 个附件一起清掉。" else ""
        AlertDialog.Builder(this)
            .setTitle("彻底删除 ${targets.size} 篇？")
            .setMessage(
                "$names$more\n\n$withAttachments" +
                    "这一步不进回收站，删掉就找不回来了。"
            )
            .setNegativeButton("取消", null)
            .setPositiveButton("彻底删除") { _, _ -> runPurge(targets) }
            .show()
    }

    private fun runPurge(targets: List<TrashPost>) {
        setBusy(true, "正在彻底删除…")
        val snapshot = ConfigStore.load(this)
        worker.execute {
            try {
                val count = TrashStore.purgePosts(snapshot, targets)
                mainHandler.post {
                    setBusy(false, null)
                    // A count below the number requested gives the partial message. The list is
                    // reloaded in both cases so it matches the server.
                    val text = if (count == targets.size) "已彻底删除 $count 篇"
                               else "删了 $count / ${targets.size} 篇，其余可能已经不在了"
                    toast(text)
                    selected.clear()
                    load()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    setBusy(false, null)
                    applyEmptyState()
                    toast("操作失败：" + (e.message ?: e.javaClass.simpleName))
                }
            }
        }
    }

    // ---------- 全清 ----------

    private fun confirmPurgeAll() {
        // Counts the posts as currently listed, which may lag the server until the next load.
        if (busy || posts.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("清空文章回收站？")
            .setMessage(
                "${posts.size} 篇文章连同它们的附件会被永久删除，找不回来。" +
                    "附件库里还有别的文件不受影响。"
            )
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ -> runPurgeAll() }
            .show()
    }

    private fun runPurgeAll() {
        setBusy(true, "正在清空…")
        val snapshot = ConfigStore.load(this)
        worker.execute {
            try {
                // A false result is reported but still followed by a reload, so the list shows
                // what remains.
                val ok = TrashStore.purgeAll(snapshot, TrashKind.POSTS)
                mainHandler.post {
                    setBusy(false, null)
                    toast(if (ok) "文章回收站已清空" else "清空失败")
                    selected.clear()
                    load()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    setBusy(false, null)
                    applyEmptyState()
                    toast("操作失败：" + (e.message ?: e.javaClass.simpleName))
                }
            }
        }
    }

    /**
     * A null label leaves the summary unchanged. The bottom buttons are recomputed every time
     * because they depend on busy.
     */
    private fun setBusy(value: Boolean, label: String?) {
        busy = value
        progress.visibility = if (value) View.VISIBLE else View.GONE
        btnRefresh.isEnabled = !value
        btnRefresh.alpha = if (value) 0.4f else 1f
        if (label != null) tvSummary.text = label
        applyBottomState()
    }

    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Reads the activity's posts and selected directly. The item id is simply the position.
     */
    private inner class PostTrashAdapter : BaseAdapter() {
        override fun getCount(): Int = posts.size
        override fun getItem(position: Int): Any? = posts.getOrNull(position)
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when the list supplies one, otherwise inflates a new one.
            val row = convertView
                ?: layoutInflater.inflate(R.layout.item_trash_post, parent, false)
            val box = row.findViewById<CheckBox>(R.id.cbSelect)
            val title = row.findViewById<TextView>(R.id.tvTitle)
            val meta = row.findViewById<TextView>(R.id.tvMeta)

            // An out-of-range position returns the row with its views untouched.
            val post = posts.getOrNull(position) ?: return row
            title.text = post.title.ifEmpty { post.relPath.substringAfterLast('/') }

            // 时间（没有就用批次）、大小、附件数，最后一行是相对路径
            val sb = StringBuilder()
            // Falls back to the batch value when time is empty.
            sb.append(post.time.ifEmpty { post.batch })
            sb.append(" · ").append(MediaLibrary.formatSize(post.size))
            if (post.attachmentCount > 0) sb.append(" · ").append(post.attachmentCount)
                .append(" 个附件")
            else sb.append(" · 无附件")
            sb.append("\n").append(post.relPath)
            meta.text = sb.toString()

            // The check state is set on every bind from selected, so recycled rows never keep a
            // stale check.
            box.isChecked = post.remotePath in selected
            return row
        }
    }
}
