package io.github.dalvatro.blogpad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.URLConnection
import java.util.concurrent.Executors

/**
 * 编辑器：写标题和 Markdown 正文、插入附件、预览，点「完成」进发布选项，再上传附件并保存文章。
 *
 * 带 [EXTRA_REMOTE_PATH] 启动时编辑这篇云端文章（先从服务器读回来），否则写新文章。
 * 附件先复制进 [AttachmentInbox]，正文里写成 `blogpad-attachment://<id>`，发布时由 [PublishFlow]
 * 上传并换成站点 URL。
 */
class MainActivity : Activity() {

    companion object {
        const val EXTRA_REMOTE_PATH = "remote_path"

        private const val REQ_ATTACH = 1001
        private const val REQ_PUBLISH_META = 1002
    }

    private lateinit var etTitle: EditText
    private lateinit var etBody: EditText
    private lateinit var editPane: View
    private lateinit var scrollView: View
    private lateinit var previewPane: LinearLayout
    private lateinit var btnToggle: TextView
    private lateinit var btnAttach: TextView
    private lateinit var btnDone: TextView
    private lateinit var btnBrowser: View

    private val worker = Executors.newSingleThreadExecutor()
    /** 页面结束后，后台线程送回来的结果直接丢掉，不碰已销毁的视图。 */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            if (!isFinishing && !isDestroyed) super.dispatchMessage(msg)
        }
    }

    /** 云端文章路径：编辑现有文章时来自启动参数，新文章保存后也记下来，再次保存就改同一个文件。 */
    private var originalPath: String? = null
    /** 读回来的（或上次交给发布的）草稿：标题、正文以外的字段保存时原样带上。 */
    private var base: PostDraft? = null
    /** 封面：站点上已有的路径，或暂存箱里待上传的条目。 */
    private var coverRemote = ""
    private var coverInboxId: String? = null
    /** 上次保存后的文章链接（草稿为空）。 */
    private var postUrl = ""

    private var previewing = false
    private var loading = false
    private var staging = false
    private var publishing = false
    private var doneLabel: CharSequence = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        etTitle = findViewById(R.id.etTitle)
        etBody = findViewById(R.id.etBody)
        editPane = findViewById(R.id.editPane)
        scrollView = findViewById(R.id.scrollView)
        previewPane = findViewById(R.id.previewPane)
        btnToggle = findViewById(R.id.btnToggle)
        btnAttach = findViewById(R.id.btnAttach)
        btnDone = findViewById(R.id.btnDone)
        btnBrowser = findViewById(R.id.btnBrowser)
        doneLabel = btnDone.text

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btnToggle.setOnClickListener { togglePreview() }
        btnAttach.setOnClickListener { pickAttachment() }
        btnDone.setOnClickListener { openPublishMeta() }
        btnBrowser.setOnClickListener { openUrl(postUrl) }

        originalPath = intent.getStringExtra(EXTRA_REMOTE_PATH)?.takeIf { it.isNotBlank() }
        originalPath?.let { loadPost(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 不用 shutdownNow：正在进行的发布不打断，让它完整走完（含失败回滚），结果由 handler 丢弃。
        worker.shutdown()
    }

    // ---------- 读取现有文章 ----------

    private fun loadPost(path: String) {
        val config = ConfigStore.load(this)
        val err = config.connectionReady() ?: config.siteReady()
        if (err != null) {
            showLoadError(path, err)
            return
        }
        setLoading(true)
        toast("正在读取文章…")
        worker.execute {
            try {
                val source = PostRepository.readPost(config, path)
                handler.post {
                    setLoading(false)
                    val d = source.draft
                    base = d
                    coverRemote = d.coverImage
                    etTitle.setText(d.title)
                    etBody.setText(d.body)
                    if (previewing) renderPreview()
                }
            } catch (e: Exception) {
                val msg = errorText(e)
                handler.post {
                    setLoading(false)
                    showLoadError(path, msg)
                }
            }
        }
    }

    /** 读不到文章时不能留在空白编辑器里（保存会覆盖原文），只给重试或返回。 */
    private fun showLoadError(path: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle("读取文章失败")
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton("返回") { _, _ -> finish() }
            .setPositiveButton("重试") { _, _ -> loadPost(path) }
            .show()
    }

    private fun setLoading(on: Boolean) {
        loading = on
        etTitle.isEnabled = !on
        etBody.isEnabled = !on
        updateButtons()
    }

    private fun updateButtons() {
        btnAttach.isEnabled = !loading && !staging
        btnDone.isEnabled = !loading && !publishing
    }

    // ---------- 预览 ----------

    private fun togglePreview() {
        previewing = !previewing
        if (previewing) {
            getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(etBody.windowToken, 0)
            renderPreview()
            editPane.visibility = View.GONE
            scrollView.visibility = View.VISIBLE
            btnToggle.text = "编辑"
        } else {
            scrollView.visibility = View.GONE
            editPane.visibility = View.VISIBLE
            btnToggle.text = "预览"
        }
    }

    /** 暂存箱里的附件引用换成本地文件的 file:// 地址再渲染，图片在发布前也能看到。 */
    private fun renderPreview() {
        val body = etBody.text.toString()
        val inbox = AttachmentInbox.all(this)
        var shown = body
        for (id in AttachmentInbox.referencedIds(body)) {
            val item = inbox[id] ?: continue
            shown = shown.replace(AttachmentInbox.SCHEME + id, "file://" + item.file(this).absolutePath)
        }
        MarkdownPreview.render(previewPane, shown, resources.displayMetrics.density) { url -> openUrl(url) }
    }

    // ---------- 附件 ----------

    /** 系统有照片选择器时先问选图片/视频还是其他文件；没有就直接用不限类型的文件选择器。 */
    private fun pickAttachment() {
        val photo = MediaPick.photoPicker(imagesOnly = false)
        if (photo == null) {
            launchPicker(MediaPick.documentPicker(null, multiple = true))
            return
        }
        AlertDialog.Builder(this)
            .setTitle("插入附件")
            .setItems(arrayOf("图片 / 视频", "其他文件")) { _, which ->
                if (which == 0) {
                    launchPicker(photo, MediaPick.documentPicker(MediaPick.galleryMimes, multiple = true))
                } else {
                    launchPicker(MediaPick.documentPicker(null, multiple = true))
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 依次尝试这些选择器，第一个能打开的就用它。 */
    private fun launchPicker(vararg intents: Intent) {
        for (intent in intents) {
            try {
                startActivityForResult(intent, REQ_ATTACH)
                return
            } catch (_: Exception) {
            }
        }
        toast("没有可用的文件选择器")
    }

    @Deprecated("纯 Activity 没有 registerForActivityResult，这里继续用旧回调")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_ATTACH -> {
                if (resultCode != Activity.RESULT_OK || data == null) return
                val uris = ArrayList<Uri>()
                val clip = data.clipData
                if (clip != null) {
                    for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
                }
                if (uris.isEmpty()) data.data?.let { uris.add(it) }
                stageAttachments(uris)
            }
            REQ_PUBLISH_META -> {
                if (data == null) return
                // 确认和取消都带回当前的封面字段，留给下一次「完成」。
                coverRemote = data.getStringExtra(PublishMetaActivity.RESULT_COVER).orEmpty()
                coverInboxId = data.getStringExtra(PublishMetaActivity.RESULT_COVER_INBOX)
                    ?.takeIf { it.isNotBlank() }
                if (resultCode == Activity.RESULT_OK) publish(data)
            }
        }
    }

    /** 在后台把选中的文件复制进暂存箱，成功的写进正文，失败的单独提示。 */
    private fun stageAttachments(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val picked = uris.map { it to MediaKind.of(mimeOf(it)) }
        staging = true
        updateButtons()
        worker.execute {
            val items = ArrayList<InboxItem>()
            var failed = 0
            var lastError = ""
            for ((uri, kind) in picked) {
                try {
                    items.add(AttachmentInbox.add(this, uri, kind))
                } catch (e: Exception) {
                    failed++
                    lastError = e.message ?: e.javaClass.simpleName
                }
            }
            handler.post {
                staging = false
                updateButtons()
                if (items.isNotEmpty()) insertRefs(items)
                if (failed > 0) showError("附件暂存失败", "有 $failed 个附件没能暂存：$lastError")
            }
        }
    }

    /** 类型先问 content resolver；读不到（如 file://）再按文件名猜。 */
    private fun mimeOf(uri: Uri): String? {
        val type = try {
            contentResolver.getType(uri)
        } catch (_: Exception) {
            null
        }
        return type ?: uri.lastPathSegment?.let { runCatching { URLConnection.guessContentTypeFromName(it) }.getOrNull() }
    }

    /**
     * 在光标处插入引用，每个附件独占一行：图片写成 `![名称](blogpad-attachment://id)`，其他写成链接。
     * 正文还没获得过焦点时追加到末尾。
     */
    private fun insertRefs(items: List<InboxItem>) {
        val text = etBody.text
        val sel = etBody.selectionEnd
        val pos = if (sel < 0 || sel > text.length || (!etBody.hasFocus() && sel == 0)) text.length else sel
        val lines = items.joinToString("\n") { item ->
            val name = item.displayName.replace(Regex("[\\[\\]\\r\\n]"), " ").trim().ifEmpty { "附件" }
            val ref = AttachmentInbox.SCHEME + item.id
            if (item.kind == MediaKind.IMAGE) "![$name]($ref)" else "[$name]($ref)"
        }
        val before = if (pos > 0 && text[pos - 1] != '\n') "\n" else ""
        val after = if (pos < text.length && text[pos] == '\n') "" else "\n"
        val insert = before + lines + after
        text.insert(pos, insert)
        etBody.setSelection(pos + insert.length)
        if (previewing) renderPreview()
    }

    // ---------- 完成 / 发布 ----------

    private fun openPublishMeta() {
        if (loading || publishing) return
        val title = etTitle.text.toString().trim()
        if (title.isEmpty()) {
            toast("标题不能为空")
            etTitle.requestFocus()
            return
        }
        if (originalPath != null && base == null) {
            toast("文章还没读取成功，不能保存")
            return
        }
        val config = ConfigStore.load(this)
        (config.connectionReady() ?: config.siteReady())?.let {
            showError("无法发布", it)
            return
        }
        val d = base
        val intent = Intent(this, PublishMetaActivity::class.java)
            .putExtra(PublishMetaActivity.EXTRA_TITLE, title)
            .putExtra(PublishMetaActivity.EXTRA_BODY, etBody.text.toString())
            .putExtra(PublishMetaActivity.EXTRA_CATEGORIES, d?.categories.orEmpty())
            .putExtra(PublishMetaActivity.EXTRA_TAGS, d?.tags.orEmpty())
            .putExtra(PublishMetaActivity.EXTRA_SLUG, d?.slug.orEmpty())
            .putExtra(PublishMetaActivity.EXTRA_COVER, coverRemote)
            .putExtra(PublishMetaActivity.EXTRA_COVER_INBOX, coverInboxId.orEmpty())
            .putExtra(PublishMetaActivity.EXTRA_DRAFT, d?.draft ?: false)
            .putExtra(PublishMetaActivity.EXTRA_EDITING, originalPath != null)
        startActivityForResult(intent, REQ_PUBLISH_META)
    }

    /** 按发布选项组好草稿，在后台跑 [PublishFlow.run]，按钮上显示上传进度。 */
    private fun publish(meta: Intent) {
        val config = ConfigStore.load(this)
        (config.connectionReady() ?: config.siteReady())?.let {
            showError("发布失败", it)
            return
        }
        val keep = base
        val draft = PostDraft(
            title = etTitle.text.toString().trim(),
            slug = meta.getStringExtra(PublishMetaActivity.RESULT_SLUG).orEmpty(),
            categories = meta.getStringExtra(PublishMetaActivity.RESULT_CATEGORIES).orEmpty(),
            tags = meta.getStringExtra(PublishMetaActivity.RESULT_TAGS).orEmpty(),
            body = etBody.text.toString(),
            draft = meta.getBooleanExtra(PublishMetaActivity.RESULT_DRAFT, false),
            date = keep?.date,
            coverImage = coverRemote,
            extraFrontMatter = keep?.extraFrontMatter.orEmpty(),
        )
        // 发布失败也记住这次选的分类、标签、路径，下次「完成」不用重选。
        base = draft
        val path = originalPath
        val coverId = coverInboxId
        val inbox = AttachmentInbox.all(this)

        publishing = true
        updateButtons()
        btnDone.text = "发布中…"
        toast(if (draft.draft) "正在存草稿…" else "正在发布…")
        worker.execute {
            try {
                val outcome = PublishFlow.run(this, config, draft, path, coverId, inbox) { done, total ->
                    handler.post {
                        btnDone.text = if (done < total) "上传 ${done + 1}/$total…" else "保存中…"
                    }
                }
                // 读回刚保存的文件：正文里的暂存引用已换成 URL、日期已定，再次保存才能接着改同一篇。
                val saved = runCatching { PostRepository.readPost(config, outcome.save.remotePath).draft }.getOrNull()
                handler.post { onPublished(draft, outcome, saved) }
            } catch (e: Exception) {
                val msg = errorText(e)
                handler.post {
                    publishing = false
                    btnDone.text = doneLabel
                    updateButtons()
                    showError("发布失败", msg)
                }
            }
        }
    }

    private fun onPublished(sent: PostDraft, outcome: PublishFlow.Outcome, saved: PostDraft?) {
        publishing = false
        btnDone.text = doneLabel
        updateButtons()

        val result = outcome.save
        originalPath = result.remotePath
        postUrl = result.url
        // 封面已上传（暂存条目已被清掉），之后按站点路径处理。
        coverInboxId = null
        CoverPendingStore.clear(this)
        coverRemote = saved?.coverImage ?: outcome.cover
        base = saved ?: sent.copy(
            slug = result.remotePath.substringAfterLast('/').removeSuffix(".md"),
            coverImage = outcome.cover,
        )
        // 发布过程中没再动过正文时，换成已回填 URL 的版本。
        if (saved != null && etBody.text.toString() == sent.body) {
            etBody.setText(saved.body)
            if (previewing) renderPreview()
        }
        btnBrowser.visibility = if (postUrl.isNotEmpty()) View.VISIBLE else View.GONE

        val builder = AlertDialog.Builder(this)
        if (postUrl.isEmpty()) {
            builder.setTitle("已保存")
                .setMessage("已存为草稿")
                .setPositiveButton("知道了", null)
        } else {
            builder.setTitle("发布成功")
                .setMessage(postUrl)
                .setNegativeButton("关闭", null)
                .setPositiveButton("在浏览器打开") { _, _ -> openUrl(postUrl) }
        }
        builder.show()
    }

    // ---------- 工具 ----------

    /** 用系统浏览器打开链接；没有可用浏览器时 toast 提示而非崩溃。 */
    private fun openUrl(url: String) {
        if (url.isBlank()) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            toast("没有可用的浏览器")
        }
    }

    private fun errorText(e: Exception): String =
        if (e is PublishException) e.message ?: "未知错误" else SshPublisher.describe(e)

    private fun showError(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
