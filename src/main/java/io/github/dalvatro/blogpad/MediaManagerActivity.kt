/*
 * Lets the user manage a site's media files in two views: a library that shows how many posts
 * reference each file, and a trash view where files can be restored or permanently purged. Every
 * load or change runs as a job on one background thread and posts its result back through a
 * handler on the main thread. setBusy is the single point where a job starts or ends; when a job
 * ends it redraws the summary and buttons for the current mode. Selection is a set of remote
 * paths, and each action dialog filters the current list against that set before it starts a job.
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
import android.widget.CheckBox
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.util.LinkedHashSet
import java.util.concurrent.Executors

/**
 * 站点附件管理：两个子视图，附件库 / 回收站。
 *
 * 附件库里标出每个文件被多少篇文章引用；回收站里可以还原、彻底删除或清空。
 */
class MediaManagerActivity : Activity() {

    /**
     * All views are bound in onCreate, so nothing may touch them before setContentView and the
     * lookups run.
     */
    private lateinit var listView: ListView
    private lateinit var tvSummary: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnMode: TextView
    private lateinit var btnSelectAll: TextView
    private lateinit var btnPrimary: TextView
    private lateinit var btnDanger: TextView
    private lateinit var btnPurgeAll: TextView

    /**
     * With a single thread, background jobs run one after another in the order they were
     * submitted, so a reload queued after a trash move always sees the moved state.
     */
    private val worker = Executors.newSingleThreadExecutor()
    // Activity 正在结束或已销毁时，不再派发后台线程投递过来的消息
    private val mainHandler = object : Handler(Looper.getMainLooper()) {
        // Each post() call below arrives here, so a result posted after the activity starts
        // finishing is dropped instead of touching views that are going away.
        override fun dispatchMessage(msg: Message) {
            if (!isFinishing && !isDestroyed) super.dispatchMessage(msg)
        }
    }

    /**
     * Replaced once in onCreate, then passed by value into each background job so the worker never
     * reads this field.
     */
    private var config = Config()
    /**
     * Set only by a library reload, and kept when the user switches to the trash view; the adapter
     * and trashSelected read it for reference counts.
     */
    private var scan: MediaScan? = null
    private var files: List<MediaFile> = emptyList()
    private var trashFiles: List<TrashFile> = emptyList()

    /**
     * Decides which list rowCount, rowKey, the adapter and the buttons read.
     */
    private var mode = MODE_FILES
    private val selected = LinkedHashSet<String>()   // 当前视图里选中的 key，切视图就清空
    /**
     * True from job start until its result is posted back; it disables mode switching and the
     * action buttons.
     */
    private var busy = false

    private val adapter = MediaAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_manager)

        listView = findViewById(R.id.listMedia)
        tvSummary = findViewById(R.id.tvSummary)
        tvEmpty = findViewById(R.id.tvEmpty)
        progress = findViewById(R.id.progress)
        btnMode = findViewById(R.id.btnMode)
        btnSelectAll = findViewById(R.id.btnSelectAll)
        btnPrimary = findViewById(R.id.btnPrimary)
        btnDanger = findViewById(R.id.btnDanger)
        btnPurgeAll = findViewById(R.id.btnPurgeAll)
        config = ConfigStore.load(this)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> toggle(position) }
        btnMode.setOnClickListener { switchMode() }
        btnSelectAll.setOnClickListener { toggleSelectAll() }
        btnPrimary.setOnClickListener { onPrimary() }
        btnDanger.setOnClickListener { onDanger() }
        btnPurgeAll.setOnClickListener { onPurgeAll() }

        // The first non-null message wins, so a missing connection is reported before a missing
        // site or media setting; null from all three means everything is configured.
        val missing = config.connectionReady() ?: config.siteReady() ?: config.mediaReady()
        if (missing != null) {
            AlertDialog.Builder(this)
                .setTitle("还不能管理附件")
                .setMessage(missing)
                .setNegativeButton("返回") { _, _ -> finish() }
                .setPositiveButton("去设置") { _, _ ->
                    startActivity(Intent(this, SettingsActivity::class.java))
                    finish()
                }
                .show()
            // Without a valid config no reload runs, so staying busy keeps the action buttons
            // disabled and the summary on its loading text behind the dialog.
            setBusy(true)
            return
        }
        reload()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupts any running job; a result it still posts is dropped by mainHandler because
        // the activity is destroyed.
        worker.shutdownNow()
    }

    // ---------- 视图切换 ----------

    private fun switchMode() {
        // The mode button is also disabled while busy, and this check covers a click that slips
        // through anyway.
        if (busy) return
        mode = if (mode == MODE_FILES) MODE_TRASH else MODE_FILES
        selected.clear()
        // Updates labels first; the list stays empty or stale until reload posts the new data.
        applyModeUi()
        reload()
    }

    private fun applyModeUi() {
        val trash = mode == MODE_TRASH
        btnMode.text = if (trash) "附件库" else "回收站"
        btnPrimary.text = if (trash) "还原" else "移入回收站"
        btnDanger.visibility = if (trash) View.VISIBLE else View.GONE
        btnPurgeAll.visibility = if (trash) View.VISIBLE else View.GONE
        tvEmpty.text = if (trash) "回收站是空的" else "附件库里还没有文件"
        adapter.notifyDataSetChanged()
    }

    // ---------- 数据 ----------

    private fun reload() {
        setBusy(true)
        // Snapshots taken on the main thread, so the job uses the mode and config it was started
        // with.
        val cur = config
        val m = mode
        worker.execute {
            try {
                if (m == MODE_FILES) {
                    val result = MediaLibrary.scan(cur)
                    // Clearing the other view's list and the selection keeps rowCount and rowKey
                    // consistent with the mode that was loaded.
                    mainHandler.post {
                        scan = result
                        files = result.files
                        trashFiles = emptyList()
                        selected.clear()
                        // Ending busy here triggers renderFiles, which fills the summary and
                        // refreshes the list.
                        setBusy(false)
                    }
                } else {
                    val found = TrashStore.listMediaTrash(cur)
                    mainHandler.post {
                        trashFiles = found
                        files = emptyList()
                        selected.clear()
                        setBusy(false)
                    }
                }
            } catch (e: Exception) {
                // The lists keep their previous contents, so setBusy(false) redraws the last good
                // data under the error toast.
                mainHandler.post {
                    setBusy(false)
                    showMessage("读取失败：${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    private fun renderFiles() {
        // Before the first successful library scan there is nothing to summarize, so the summary
        // is blanked.
        val s = scan ?: run { tvSummary.text = ""; return }
        val orphans = s.orphans.size
        tvSummary.text = buildString {
            append("共 ${s.files.size} 个文件 · ${MediaLibrary.formatSize(s.totalBytes)}")
            append("\n${s.postCount} 篇文章中，")
            if (orphans == 0) {
                append("没有发现未被引用的文件")
            } else {
                append("$orphans 个文件没有任何引用 · ${MediaLibrary.formatSize(s.orphanBytes)}")
            }
        }
        tvEmpty.visibility = if (s.files.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
        updateBottomState()
    }

    private fun renderTrash() {
        if (trashFiles.isEmpty()) {
            tvSummary.text = "回收站里没有文件"
        } else {
            val bytes = trashFiles.sumOf { it.size }
            // Example: files in batches A, A and B give 3 files and 2 batches.
            val batches = trashFiles.map { it.batch }.distinct().size
            tvSummary.text = "回收站里 ${trashFiles.size} 个文件 · ${MediaLibrary.formatSize(bytes)} · $batches 个批次"
        }
        tvEmpty.visibility = if (trashFiles.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
        updateBottomState()
    }

    // ---------- 列表 ----------

    private fun rowCount(): Int = if (mode == MODE_FILES) files.size else trashFiles.size

    /**
     * The remote path is the selection key in both views, so keys are unique only as far as remote
     * paths are.
     */
    private fun rowKey(position: Int): String =
        if (mode == MODE_FILES) files[position].remotePath else trashFiles[position].remotePath

    private fun toggle(position: Int) {
        // Ignores positions outside the current list, such as a click landing just as the list
        // changes.
        if (position !in 0 until rowCount()) return
        val key = rowKey(position)
        // remove returns false when the key was absent, so one call either unselects or selects.
        if (!selected.remove(key)) selected.add(key)
        adapter.notifyDataSetChanged()
        updateBottomState()
    }

    private fun toggleSelectAll() {
        // Example: 4 rows with 4 selected clears all; 4 rows with 2 selected selects all 4; an
        // empty list only ever clears.
        if (selected.size == rowCount() && rowCount() > 0) {
            selected.clear()
        } else {
            selected.clear()
            for (i in 0 until rowCount()) selected.add(rowKey(i))
        }
        adapter.notifyDataSetChanged()
        updateBottomState()
    }

    private fun updateBottomState() {
        val total = rowCount()
        // The label reads as unselect-all only when every row is selected.
        btnSelectAll.text = if (total > 0 && selected.size == total) "取消全选" else "全选"

        val hasSelection = selected.isNotEmpty()
        btnPrimary.isEnabled = hasSelection && !busy
        btnPrimary.alpha = if (btnPrimary.isEnabled) 1f else 0.4f
        btnDanger.isEnabled = hasSelection && !busy
        btnDanger.alpha = if (btnDanger.isEnabled) 1f else 0.4f
        // Clearing the trash depends only on the trash having files, not on the selection.
        btnPurgeAll.isEnabled = !busy && mode == MODE_TRASH && trashFiles.isNotEmpty()
        btnPurgeAll.alpha = if (btnPurgeAll.isEnabled) 1f else 0.4f

        // Overrides the plain label set in applyModeUi with a count, e.g. three selected trash
        // rows show "还原 (3)".
        if (mode == MODE_FILES) {
            btnPrimary.text = if (hasSelection) "移入回收站 (${selected.size})" else "移入回收站"
        } else {
            btnPrimary.text = if (hasSelection) "还原 (${selected.size})" else "还原"
            btnDanger.text = if (hasSelection) "彻底删除 (${selected.size})" else "彻底删除"
        }
    }

    // ---------- 动作 ----------

    private fun onPrimary() {
        if (mode == MODE_FILES) trashSelected() else restoreSelected()
    }

    private fun onDanger() {
        if (mode != MODE_TRASH || selected.isEmpty()) return
        // Keys are matched against the current list, so a selected path that is no longer listed
        // is skipped.
        val targets = trashFiles.filter { it.remotePath in selected }
        if (targets.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("彻底删除")
            .setMessage("将从服务器永久删除 ${targets.size} 个文件，不可恢复。\n\n" +
                "如果你还需要它们，请先还原到站点里。")
            .setNegativeButton("取消", null)
            .setPositiveButton("永久删除") { _, _ -> runPurge(targets) }
            .show()
    }

    private fun onPurgeAll() {
        if (mode != MODE_TRASH || trashFiles.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("清空回收站")
            .setMessage("将删除回收站里的全部 ${trashFiles.size} 个文件（含历史批次），不可恢复。\n\n" +
                "附件库里的文件不受影响。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ -> runPurgeAll() }
            .show()
    }

    private fun trashSelected() {
        val targets = files.filter { it.remotePath in selected }
        if (targets.isEmpty()) return
        // Counts targets that at least one post still references; with no scan every file counts
        // as unreferenced and the extra warning is left out.
        val referenced = targets.count { (scan?.refCount(it) ?: 0) > 0 }
        val message = buildString {
            append("把 ${targets.size} 个文件移动到站点根目录下的 .blogpad-trash，")
            append("站点里会立即访问不到它们。\n\n")
            append("这不是永久删除，之后可以在回收站里还原。\n")
            if (referenced > 0) {
                append("\n其中 $referenced 个文件仍被文章引用，移走之后那些文章会出现 404。")
            }
        }
        AlertDialog.Builder(this)
            .setTitle("移入回收站")
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton(if (referenced > 0) "仍然移入" else "移入") { _, _ ->
                runTrash(targets)
            }
            .show()
    }

    private fun restoreSelected() {
        val targets = trashFiles.filter { it.remotePath in selected }
        if (targets.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("还原")
            .setMessage("把这 ${targets.size} 个文件搬回原来的位置，只搬文件，不构建。")
            .setNegativeButton("取消", null)
            .setPositiveButton("还原") { _, _ -> runRestore(targets) }
            .show()
    }

    // ---------- 后台执行 ----------

    private fun runTrash(targets: List<MediaFile>) {
        // Each run* method follows the same pattern: go busy, run on the worker, then on success
        // toast, clear the selection and reload, or on failure leave busy and toast the error.
        setBusy(true)
        val cur = config
        worker.execute {
            try {
                val batch = TrashStore.moveMediaToTrash(cur, targets)
                mainHandler.post {
                    // An empty batch id is reported as 0 moved; otherwise the whole target count
                    // is reported.
                    showMessage("已移入回收站：${if (batch.isEmpty()) 0 else targets.size} 个")
                    selected.clear()
                    reload()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    setBusy(false)
                    showMessage("操作失败：${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    private fun runRestore(targets: List<TrashFile>) {
        setBusy(true)
        val cur = config
        worker.execute {
            try {
                val result = TrashStore.restoreMedia(cur, targets, false)
                mainHandler.post {
                    // On conflicts the selection is kept and no reload runs, so the user can
                    // deselect the conflicting files and try again.
                    if (result.conflicts.isNotEmpty()) {
                        // 原位置已被占用时整批都不还原，只列出冲突的路径
                        setBusy(false)
                        showMessage("原位置已被占用，一个都没还原：\n" +
                            result.conflicts.joinToString("\n"))
                    } else {
                        showMessage("已还原：${result.restored} 个（未构建，网站下次构建后才更新）")
                        selected.clear()
                        reload()
                    }
                }
            } catch (e: Exception) {
                mainHandler.post {
                    setBusy(false)
                    showMessage("操作失败：${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    private fun runPurge(targets: List<TrashFile>) {
        setBusy(true)
        val cur = config
        worker.execute {
            try {
                val deleted = TrashStore.purgeMedia(cur, targets)
                mainHandler.post {
                    // Reports the count purgeMedia returned, which can differ from the number of
                    // files selected.
                    showMessage("已永久删除：$deleted 个")
                    selected.clear()
                    reload()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    setBusy(false)
                    showMessage("操作失败：${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    private fun runPurgeAll() {
        setBusy(true)
        val cur = config
        worker.execute {
            try {
                val ok = TrashStore.purgeAll(cur, TrashKind.MEDIA)
                mainHandler.post {
                    // A false result gets a softer message, but the reload afterwards shows the
                    // real trash contents either way.
                    showMessage(if (ok) "回收站已清空" else "清空失败，回收站可能已经空了")
                    selected.clear()
                    reload()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    setBusy(false)
                    showMessage("操作失败：${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    /**
     * Every job start and end goes through here, so the progress bar, mode button, summary and
     * action buttons always change together.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        progress.visibility = if (value) View.VISIBLE else View.GONE
        btnMode.isEnabled = !value
        btnMode.alpha = if (value) 0.4f else 1f
        // The summary is replaced while loading. renderFiles/renderTrash write it back whenever
        // busy ends, after a failure too.
        if (value) tvSummary.text = "正在读取远端附件库…"
        else if (mode == MODE_FILES) renderFiles() else renderTrash()
        // Runs after the render so button states read the final busy flag.
        updateBottomState()
    }

    private fun showMessage(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    // ---------- 适配器 ----------

    private inner class MediaAdapter : BaseAdapter() {
        override fun getCount(): Int = rowCount()
        // Reads the list for the current mode; getOrNull gives null for an out-of-range position.
        override fun getItem(position: Int): Any? =
            (if (mode == MODE_FILES) files else trashFiles).getOrNull(position)
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows keep whatever colour they last had, so each branch below sets the meta
            // colour explicitly.
            val view = convertView ?: layoutInflater.inflate(R.layout.item_media, parent, false)
            val box = view.findViewById<CheckBox>(R.id.cbSelect)
            val tvName = view.findViewById<TextView>(R.id.tvName)
            val tvMeta = view.findViewById<TextView>(R.id.tvMeta)

            if (mode == MODE_FILES) {
                // A position past the end returns the view unchanged.
                val f = files.getOrNull(position) ?: return view
                tvName.text = f.urlPath.substringAfterLast('/')
                val refs = scan?.refCount(f) ?: 0
                // Example: urlPath "/img/posts/a.png" shows name "a.png" and folder "img/posts".
                val path = f.urlPath.substringBeforeLast('/').trimStart('/')
                tvMeta.text = buildString {
                    append(path)
                    append(" · ${MediaLibrary.formatSize(f.size)}")
                    if (f.modified > 0) append(" · ${MediaLibrary.formatTime(f.modified)}")
                    // Unreferenced files get the danger colour, making orphan candidates stand out
                    // in the list.
                    if (refs == 0) {
                        append("\n未被任何文章引用")
                        tvMeta.setTextColor(getColor(R.color.danger))
                    } else {
                        append("\n被 $refs 篇文章引用")
                        tvMeta.setTextColor(getColor(R.color.text_secondary))
                    }
                }
                box.isChecked = f.remotePath in selected
            } else {
                val f = trashFiles.getOrNull(position) ?: return view
                tvName.text = f.relPath.substringAfterLast('/')
                tvMeta.text = buildString {
                    // The empty default means a relPath without a slash, e.g. "a.png", shows no
                    // folder rather than repeating the file name.
                    append(f.relPath.substringBeforeLast('/', ""))
                    append("\n批次 ${f.batch} · ${MediaLibrary.formatSize(f.size)}")
                }.also { tvMeta.setTextColor(getColor(R.color.text_secondary)) }
                box.isChecked = f.remotePath in selected
            }
            return view
        }
    }

    /**
     * Plain integer modes compared directly; they are not saved anywhere, so a recreated activity
     * starts again in the library view.
     */
    companion object {
        private const val MODE_FILES = 0
        private const val MODE_TRASH = 1
    }
}
