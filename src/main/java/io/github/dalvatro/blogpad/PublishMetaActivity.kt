/*
 * Collects a post's metadata before it is published or saved as a draft, then hands it back to the
 * caller as result extras. The title, body, categories, tags, slug and cover fields come from the
 * launching Intent. Categories and tags appear as chip rows built from candidate lists (cached
 * posts, or a fetch from the site), values added in this session, and the current selection. A
 * picked cover goes through the crop page and is stored in AttachmentInbox on the single worker
 * thread; remote covers are previewed over HTTP through a shared LRU cache. Worker results reach
 * the UI through mainHandler, and coverToken discards stale previews. Every exit goes through
 * finish(), which sets a result carrying the current cover fields exactly once.
 */
package io.github.dalvatro.blogpad

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 发布/保存前的“改一下分类标签、路径、封面、存成草稿”窗口。
 */
class PublishMetaActivity : Activity() {

    /**
     * Holds the input keys, the output keys, the request codes and the preview cache. The cache
     * lives in the companion object, so every instance of this screen in the process shares it.
     */
    companion object {
        /**
         * Input keys read in onCreate. Categories and tags each arrive as one comma-separated
         * string, and the cover arrives as a path or URL.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_CATEGORIES = "categories"
        const val EXTRA_TAGS = "tags"
        const val EXTRA_SLUG = "slug"
        const val EXTRA_COVER = "cover"
        const val EXTRA_COVER_INBOX = "cover_inbox"
        const val EXTRA_DRAFT = "draft"
        const val EXTRA_EDITING = "editing"

        /**
         * Output keys filled by finishWith. Categories and tags are joined with ", ", so
         * splitValues can read them back. The two cover keys are also sent on cancel by finish().
         */
        const val RESULT_SLUG = "out_slug"
        const val RESULT_CATEGORIES = "out_categories"
        const val RESULT_TAGS = "out_tags"
        const val RESULT_DRAFT = "out_draft"
        const val RESULT_COVER = "out_cover"
        const val RESULT_COVER_INBOX = "out_cover_inbox"

        /**
         * Tells the picker result apart from the crop result in onActivityResult.
         */
        private const val REQ_PICK_COVER = 2001
        private const val REQ_CROP_COVER = 2002

        /** 远程封面预览缓存。缩略图的键是完整 URL，大图在 URL 后加 #large，按位图字节数计，上限 8MB。 */
        private val coverCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
            // Because the size is counted in bytes, the 8MB limit applies to bitmap memory, not to
            // the number of entries. A 360x360 thumbnail at 4 bytes per pixel is 518,400 bytes, so
            // about 16 of them fit.
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
    }

    /**
     * Title and body are only shown and used as the slug fallback; neither is returned in the
     * result.
     */
    private var title = ""
    private var body = ""
    /**
     * editing picks the header text and the publish label, and it makes restorePendingCover
     * discard any stored pending cover.
     */
    private var editing = false
    /**
     * Only changes the publish button label. The draft flag in the result comes from which button
     * was pressed.
     */
    private var defaultDraft = false

    /**
     * updateCover shows the inbox item first when it can be found. Stashing a new cover or
     * clearing the cover empties coverRemote.
     */
    private var coverRemote = ""
    private var coverInboxId: String? = null
    /** 确认或取消时只设置一次结果，都带上当前的封面字段。 */
    private var coverResultSent = false

    // 选中的原图，裁剪页返回“用原图”时使用。
    private var pendingCoverUri: Uri? = null

    /** 预览图加载代次。异步结果回到 UI 前先判断它没被新的操作覆盖。 */
    private var coverToken = 0

    /**
     * Assigned in bindViews, which must run before anything renders chips, covers or status text.
     */
    private lateinit var tvTitle: TextView
    private lateinit var tvWordCount: TextView
    private lateinit var tvSlug: TextView
    private lateinit var etSlug: EditText
    private lateinit var layoutCategoryChips: LinearLayout
    private lateinit var layoutTagChips: LinearLayout
    private lateinit var ivCover: ImageView
    private lateinit var tvCoverState: TextView
    private lateinit var btnClearCover: TextView
    private lateinit var btnPublish: Button
    private lateinit var tvStatus: TextView

    /**
     * applyTaxonomy replaces these pools as a whole. The recent lists hold values created through
     * the dialog, newest first. The selected lists are what gets returned.
     */
    private var categoryPool: List<String> = emptyList()
    private var tagPool: List<String> = emptyList()
    private val recentCategories = mutableListOf<String>()
    private val recentTags = mutableListOf<String>()
    private val selectedCategories = mutableListOf<String>()
    private val selectedTags = mutableListOf<String>()

    /**
     * While expanded, edits live only in etSlug. slugValue is synced only when the box collapses
     * or in finishWith.
     */
    private var slugExpanded = false
    private var slugValue = ""

    /**
     * With one thread, the taxonomy load, cover stashing and remote fetches run one at a time, in
     * the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Drops queued callbacks once the activity is finishing or destroyed, so worker results never
     * touch views of a closed screen.
     */
    private val mainHandler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            if (!isFinishing && !isDestroyed) super.dispatchMessage(msg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_meta)

        // Missing extras become "" or false rather than null.
        title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        body = intent.getStringExtra(EXTRA_BODY).orEmpty()
        editing = intent.getBooleanExtra(EXTRA_EDITING, false)
        defaultDraft = intent.getBooleanExtra(EXTRA_DRAFT, false)
        // Normalized on the way in, so the value returned on exit is already cleaned.
        coverRemote = normalizeCoverPath(intent.getStringExtra(EXTRA_COVER).orEmpty())
        // A non-blank inbox extra wins and is persisted. Otherwise restorePendingCover decides.
        // That call reads editing and coverRemote, so it must come after they are set.
        val inboxExtra = intent.getStringExtra(EXTRA_COVER_INBOX)
            ?.takeIf { it.isNotBlank() }
        coverInboxId = inboxExtra ?: restorePendingCover()
        inboxExtra?.let { CoverPendingStore.save(this, it) }

        val rawSlug = intent.getStringExtra(EXTRA_SLUG).orEmpty()
        // A blank slug extra falls back to one resolved from the title.
        slugValue = if (rawSlug.isBlank()) SshPublisher.resolveSlug(title) else rawSlug

        // splitValues trims, drops empty items and removes duplicates, so "a, b,,a " becomes [a,
        // b].
        intent.getStringExtra(EXTRA_CATEGORIES).orEmpty()
            .let { splitValues(it) }.forEach { selectedCategories.add(it) }
        intent.getStringExtra(EXTRA_TAGS).orEmpty()
            .let { splitValues(it) }.forEach { selectedTags.add(it) }

        // bindViews must come before bindActions, which touches btnClearCover and btnPublish.
        // renderChips shows the initial selection before the pools arrive, and loadTaxonomy may
        // refill the pools later.
        bindViews()
        bindActions()
        renderChips()
        updateCover()
        loadTaxonomy()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupts running worker tasks. The sleep in loadRemoteThumb returns early when this
        // happens.
        worker.shutdownNow()
    }

    private fun bindViews() {
        tvTitle = findViewById(R.id.tvTitle)
        tvWordCount = findViewById(R.id.tvWordCount)
        tvSlug = findViewById(R.id.tvSlug)
        etSlug = findViewById(R.id.etSlug)
        layoutCategoryChips = findViewById(R.id.layoutCategoryChips)
        layoutTagChips = findViewById(R.id.layoutTagChips)
        findViewById<View>(R.id.btnNewCategory).setOnClickListener { addCategory() }
        findViewById<View>(R.id.btnNewTag).setOnClickListener { addTag() }

        ivCover = findViewById(R.id.ivCover)
        ivCover.setOnClickListener { showCoverPreview() }
        tvCoverState = findViewById(R.id.tvCoverState)
        btnClearCover = findViewById(R.id.btnClearCover)
        btnPublish = findViewById(R.id.btnPublish)
        tvStatus = findViewById(R.id.tvStatus)

        findViewById<TextView>(R.id.tvHeader).setText(
            if (editing) R.string.publish_header_edit else R.string.publish_title
        )
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // The counts use String.length, so they count UTF-16 units, not words.
        tvTitle.text = title.ifBlank { "（无标题）" }
        tvWordCount.text = "正文 ${body.length} 字 · 标题 ${title.length} 字"

        etSlug.setText(slugValue)
        tvSlug.setOnClickListener { toggleSlug() }
        updateSlugLabel()
    }

    private fun bindActions() {
        findViewById<View>(R.id.btnPickCover).setOnClickListener { pickCover() }
        // Clearing removes the staged inbox file, forgets the pending id and empties both cover
        // fields, so the result then carries no cover.
        btnClearCover.setOnClickListener {
            coverInboxId?.let { id -> AttachmentInbox.remove(this, listOf(id)) }
            CoverPendingStore.clear(this)
            coverRemote = ""
            coverInboxId = null
            updateCover()
        }

        btnPublish.setText(
            if (editing && !defaultDraft) R.string.btn_publish_and_save else R.string.btn_publish
        )
        // Both buttons go through finishWith; they differ only in the draft flag.
        btnPublish.setOnClickListener { finishWith(draft = false) }
        findViewById<View>(R.id.btnSaveDraft).setOnClickListener { finishWith(draft = true) }
    }

    // ---------- 分类 / 标签 ----------

    private fun loadTaxonomy() {
        // If a post cache exists, its posts supply the candidates and no network call is made.
        val cached = PostCacheStore.load(this)
        if (cached != null) {
            applyTaxonomy(PostRepository.buildTaxonomy(cached.posts))
            return
        }

        val config = ConfigStore.load(this)
        // 这是发布元数据的可选补充（候选项），失败（含未配置）都不该打扰用户，直接静默不报错。
        if (config.connectionReady() != null || config.siteReady() != null) return

        showStatus("正在读取站点已有的分类和标签…")
        // Any exception becomes null, which clears the status and leaves the pools unchanged.
        worker.execute {
            val taxonomy = try {
                PostRepository.buildTaxonomy(PostRepository.listPosts(config))
            } catch (_: Exception) {
                null
            }
            mainHandler.post {
                showStatus("")
                taxonomy?.let { applyTaxonomy(it) }
            }
        }
    }

    /**
     * Replaces both pools and redraws. Selections already made stay, even if they are not in the
     * new pools.
     */
    private fun applyTaxonomy(taxonomy: Taxonomy) {
        categoryPool = taxonomy.categories
        tagPool = taxonomy.tags
        renderChips()
    }

    /**
     * Each chip click redraws both rows through onChanged, so every chip's active state is
     * recomputed from the selected lists.
     */
    private fun renderChips() {
        renderChipRow(layoutCategoryChips, categoryPool, recentCategories, selectedCategories, multiSelect = false) {
            renderChips()
        }
        renderChipRow(layoutTagChips, tagPool, recentTags, selectedTags, multiSelect = true) {
            renderChips()
        }
    }

    /**
     * Rebuilds every chip in a row. The visible order is: recent values, then pool values, then
     * selected values found in neither, with exact-match duplicates dropped. For example, recent
     * [Go], pool [Java, Go] and selected [Rust] show as Go, Java, Rust.
     */
    private fun renderChipRow(
        container: LinearLayout,
        pool: List<String>,
        recent: List<String>,
        selected: MutableList<String>,
        multiSelect: Boolean,
        onChanged: () -> Unit,
    ) {
        val visible = mutableListOf<String>()
        for (value in recent) if (!visible.contains(value)) visible.add(value)
        for (value in pool) if (!visible.contains(value)) visible.add(value)
        for (value in selected) if (!visible.contains(value)) visible.add(value)

        container.removeAllViews()
        for (value in visible) {
            // active is captured at render time. Clicking an active chip removes it, which can
            // leave a category row with no selection. In single-select mode, clicking an inactive
            // chip first clears the others.
            val active = selected.contains(value)
            val chip = makeChip(value, active) {
                if (active) {
                    selected.remove(value)
                } else {
                    if (!multiSelect) selected.clear()
                    selected.add(value)
                }
                onChanged()
            }
            container.addView(chip)
        }
    }

    /**
     * A new or matched category replaces the whole selection, because categories are
     * single-select.
     */
    private fun addCategory() {
        promptNew("新建分类", knownValues(categoryPool, recentCategories, selectedCategories)) { value ->
            promoteRecent(recentCategories, value)
            selectedCategories.clear()
            selectedCategories.add(value)
            renderChips()
            scrollToStart(layoutCategoryChips)
        }
    }

    /**
     * A new or matched tag is added only if it is not already selected.
     */
    private fun addTag() {
        promptNew("新建标签", knownValues(tagPool, recentTags, selectedTags)) { value ->
            promoteRecent(recentTags, value)
            if (!selectedTags.contains(value)) selectedTags.add(value)
            renderChips()
            scrollToStart(layoutTagChips)
        }
    }

    /**
     * Uses the same order as renderChipRow. promptNew matches against this list to reuse an
     * existing spelling.
     */
    private fun knownValues(pool: List<String>, recent: List<String>, selected: List<String>): List<String> {
        val known = mutableListOf<String>()
        for (value in recent) if (!known.contains(value)) known.add(value)
        for (value in pool) if (!known.contains(value)) known.add(value)
        for (value in selected) if (!known.contains(value)) known.add(value)
        return known
    }

    /**
     * Removes case-insensitive matches, then puts the value at the front. For example, recent [go,
     * Java] with value "Go" becomes [Go, Java].
     */
    private fun promoteRecent(recent: MutableList<String>, value: String) {
        recent.removeAll { it.equals(value, ignoreCase = true) }
        recent.add(0, value)
    }

    /**
     * Does nothing unless the chip row sits directly in a HorizontalScrollView. The post delays
     * the scroll until after the new chips are laid out.
     */
    private fun scrollToStart(chips: View) {
        val scroller = chips.parent as? HorizontalScrollView ?: return
        scroller.post { scroller.fullScroll(View.FOCUS_LEFT) }
    }

    private fun promptNew(heading: String, existing: List<String>, onPick: (String) -> Unit) {
        val input = EditText(this).apply {
            hint = "输入名称"
            setSingleLine(true)
        }
        val content = LinearLayout(this).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input, LinearLayout.LayoutParams(-1, -2))
        }
        // The positive button is given a null listener here, and its real listener is set after
        // show(). getButton returns null before show, and AlertDialog's default handler would
        // close the dialog even on empty input.
        val dialog = AlertDialog.Builder(this)
            .setTitle(heading)
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val value = input.text.toString().trim()
            if (value.isEmpty()) {
                input.error = "名称不能为空"
                return@setOnClickListener
            }
            // A typed value that matches a known value ignoring case reuses the known spelling.
            // Typing "kotlin" when "Kotlin" exists picks "Kotlin", so no case variants are
            // created.
            val dup = existing.firstOrNull { it.equals(value, ignoreCase = true) }
            val picked = dup ?: value
            dialog.dismiss()
            onPick(picked)
        }
        input.requestFocus()
    }

    private fun makeChip(value: String, selected: Boolean, onClick: () -> Unit): TextView {
        return TextView(this).apply {
            text = value
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(6), dp(12), dp(6))
            setTextColor(getColorStateList(R.color.chip_text))
            setBackgroundResource(R.drawable.bg_chip)
            // The chip shows its selection only through isSelected, which the chip_text colour
            // state list and the bg_chip background can react to.
            isSelected = selected
            isClickable = true
            isFocusable = true
            // -2 is WRAP_CONTENT.
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) }
            setOnClickListener { onClick() }
        }
    }

    // ---------- 固定链接 ----------

    private fun toggleSlug() {
        slugExpanded = !slugExpanded
        etSlug.visibility = if (slugExpanded) View.VISIBLE else View.GONE
        if (slugExpanded) {
            etSlug.setText(slugValue)
            etSlug.requestFocus()
        } else {
            // Collapsing commits the edited text to slugValue.
            slugValue = etSlug.text.toString()
        }
        updateSlugLabel()
    }

    private fun updateSlugLabel() {
        // Previews the slug that finishWith would produce. A blank slug falls back to the title.
        val slug = SshPublisher.resolveSlug(slugValue.ifBlank { title })
        tvSlug.text = "/archives/$slug/"
        tvSlug.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0,
            if (slugExpanded) R.drawable.ic_chevron_up else R.drawable.ic_chevron_down,
            0,
        )
    }

    // ---------- 封面 ----------

    private fun pickCover() {
        // The photo picker is tried first. If it is unavailable or fails to launch, the document
        // picker is used. If both fail, only a status message is shown.
        val photoPicker = MediaPick.photoPicker(true, 1)
        if (photoPicker != null) {
            try {
                startActivityForResult(photoPicker, REQ_PICK_COVER)
                return
            } catch (_: Exception) {
            }
        }
        try {
            startActivityForResult(MediaPick.documentPicker(MediaPick.imageMimes, false), REQ_PICK_COVER)
        } catch (e: Exception) {
            showStatus("没有可用的文件选择器")
        }
    }

    @Deprecated("纯 Activity 没有 registerForActivityResult，这里继续用旧回调")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_PICK_COVER -> {
                if (resultCode != Activity.RESULT_OK) return
                // The original Uri is kept for the case where the crop page returns "use
                // original".
                val uri = data?.data ?: return
                pendingCoverUri = uri
                val crop = Intent(this, CoverCropActivity::class.java)
                    .putExtra("uri", uri.toString())
                try {
                    // The crop page receives the Uri as a string extra named "uri".
                    startActivityForResult(crop, REQ_CROP_COVER)
                } catch (e: Exception) {
                    // 裁剪页起不来就直接暂存原图。
                    stashCover(uri = uri, bytes = null, name = "")
                }
            }
            REQ_CROP_COVER -> when (resultCode) {
                Activity.RESULT_OK -> {
                    // If no crop result is waiting, nothing changes.
                    val result = CoverCropActivity.takeResult() ?: return
                    stashCover(uri = null, bytes = result.first, name = result.second)
                }
                Activity.RESULT_FIRST_USER -> {
                    // 裁剪页选择了用原图。
                    val uri = pendingCoverUri ?: return
                    stashCover(uri = uri, bytes = null, name = "")
                }
                else -> Unit  // 取消：不做任何事。
            }
        }
    }

    /**
     * Copies the cover into AttachmentInbox on the worker. bytes is used when present; otherwise
     * uri is required, and a null uri throws into the catch. On failure, the previous cover stays
     * in place and an error is shown.
     */
    private fun stashCover(uri: Uri?, bytes: ByteArray?, name: String) {
        showStatus("正在暂存封面…")
        worker.execute {
            try {
                val item = if (bytes != null) {
                    AttachmentInbox.addBytes(this, bytes, name, MediaKind.COVER)
                } else {
                    AttachmentInbox.add(this, requireNotNull(uri), MediaKind.COVER)
                }
                // The old inbox item is removed only after the new one was added successfully.
                coverInboxId?.let { old -> AttachmentInbox.remove(this, listOf(old)) }
                // Cover state is changed only on the main thread, after the worker has finished.
                mainHandler.post {
                    coverInboxId = item.id
                    CoverPendingStore.save(this, item.id)
                    coverRemote = ""
                    showStatus("")
                    updateCover()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    showStatus("")
                    showError("封面暂存失败：${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    /**
     * When editing, or when a remote cover was passed in, the stored pending id is cleared and
     * ignored. Otherwise the id comes from CoverPendingStore.loadAlive.
     */
    private fun restorePendingCover(): String? {
        if (editing || coverRemote.isNotBlank()) {
            CoverPendingStore.clear(this)
            return null
        }
        return CoverPendingStore.loadAlive(this)
    }

    /** 把封面预览和状态文字更新成当前要提交的结果。 */
    private fun updateCover() {
        // The staged inbox item takes priority over coverRemote.
        val draft = AttachmentInbox.find(this, coverInboxId)
        when {
            draft != null -> {
                tvCoverState.text = "${draft.displayName} · 发布时上传"
                // Bumping the token makes any in-flight remote thumbnail result be ignored.
                coverToken += 1
                // The local thumbnail is decoded synchronously on the main thread.
                ivCover.setImageBitmap(decodeThumb(draft.file(this)))
                btnClearCover.visibility = View.VISIBLE
            }
            coverRemote.isNotBlank() -> {
                tvCoverState.text = coverRemote.substringAfterLast('/')
                btnClearCover.visibility = View.VISIBLE
                // loadRemoteThumb bumps coverToken itself.
                loadRemoteThumb(coverRemote)
            }
            else -> {
                tvCoverState.text = "未设置（选图后可自己定构图）"
                coverToken += 1
                ivCover.setImageDrawable(null)
                btnClearCover.visibility = View.GONE
            }
        }
    }

    /** 点开封面小图看大图，不进裁剪页。本地暂存优先，否则从网络取远程封面。 */
    private fun showCoverPreview() {
        val draft = AttachmentInbox.find(this, coverInboxId)
        if (draft != null) {
            // If the local file fails to decode, the method falls through to the remote cover, if
            // there is one.
            decodeLarge(draft.file(this))?.let { showCoverDialog(it); return }
        }
        val url = if (coverRemote.isBlank()) null else remoteCoverUrl(coverRemote)
        if (url == null) return
        // The large image gets its own cache key, so it does not replace the thumbnail stored
        // under the plain URL.
        val largeKey = "$url#large"
        coverCache.get(largeKey)?.let { showCoverDialog(it); return }
        Toast.makeText(this, "正在取大图…", Toast.LENGTH_SHORT).show()
        worker.execute {
            // The screen width is the decode limit for both sides.
            val bitmap = fetchRemoteCover(url, maxSize = resources.displayMetrics.widthPixels)
            if (bitmap != null) coverCache.put(largeKey, bitmap)
            mainHandler.post {
                // This check repeats what mainHandler already filters.
                if (isFinishing || isDestroyed) return@post
                if (bitmap != null) {
                    showCoverDialog(bitmap)
                } else {
                    Toast.makeText(this, "大图没取回来，检查一下网络", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 全屏 Dialog 显示大图，点任意处关闭。 */
    private fun showCoverDialog(bitmap: Bitmap) {
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        // Uses 20dp in pixels: the image is inset by that amount at the sides and by twice that at
        // top and bottom.
        val margin = (resources.displayMetrics.density * 20).toInt()
        val root = FrameLayout(this).apply {
            setBackgroundColor(0xF2000000.toInt())
            setOnClickListener { dialog.dismiss() }
        }
        val image = ImageView(this).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_CENTER
            isClickable = false
        }
        root.addView(
            image,
            FrameLayout.LayoutParams(-1, -1).apply { setMargins(margin, margin * 2, margin, margin * 2) },
        )
        root.addView(
            TextView(this).apply {
                text = "点任意处关闭"
                setTextColor(0x99FFFFFF.toInt())
                textSize = 12f
                gravity = Gravity.CENTER
            },
            FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = margin },
        )
        dialog.setContentView(root)
        dialog.show()
        // The window is stretched to full size after show().
        dialog.window?.setLayout(-1, -1)
    }

    /** 按屏宽（至少 720）缩小解码，sampleSize 取 2 的幂，使宽高都不超过目标。 */
    private fun decodeLarge(file: File): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // If the file is not a readable image, the bounds are set to -1, the loop stops at 1,
            // and the second decode returns null.
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // The target is the screen width, but at least 720. On a 1080-pixel-wide screen, a
            // 4000x3000 image halves to 2000x1500, then to 1000x750, giving a sampleSize of 4.
            val target = resources.displayMetrics.widthPixels.coerceAtLeast(720)
            var sampleSize = 1
            while (bounds.outWidth / sampleSize > target || bounds.outHeight / sampleSize > target) {
                sampleSize *= 2
            }
            BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } catch (e: Exception) {
            null
        }
    }

    /** 解码宽高不超过 240 像素的缩略图。 */
    private fun decodeThumb(file: File): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            var sampleSize = 1
            // For a 1200x800 image, halving gives 600x400, then 300x200, then 150x100, giving a
            // sampleSize of 8.
            while (bounds.outWidth / sampleSize > 240 || bounds.outHeight / sampleSize > 240) {
                sampleSize *= 2
            }
            BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } catch (e: Exception) {
            null
        }
    }

    /** 编辑已有文章时，从网络取远程封面缩略图显示出来。失败就空着。 */
    private fun loadRemoteThumb(path: String) {
        // The token is captured before the fetch; the later callback compares it with coverToken
        // to detect newer cover changes.
        val token = ++coverToken
        val label = path.substringAfterLast('/')
        val url = remoteCoverUrl(path)
        if (url == null) {
            ivCover.setImageDrawable(null)
            return
        }
        // 命中缓存直接显示。
        coverCache.get(url)?.let {
            ivCover.setImageBitmap(it)
            tvCoverState.text = label
            return
        }
        ivCover.setImageDrawable(null)
        tvCoverState.text = label
        worker.execute {
            // The URL is fetched twice at most, 600ms apart.
            var bitmap = fetchRemoteCover(url)
            // 第一次没取到，稍等一下再取一次。
            if (bitmap == null) {
                // 离开页面时 shutdownNow 会打断这次等待，直接收手。
                try { Thread.sleep(600) } catch (_: InterruptedException) { return@execute }
                bitmap = fetchRemoteCover(url)
            }
            // The result is cached even if the token is stale, so a later load of the same URL
            // hits the cache.
            if (bitmap != null) coverCache.put(url, bitmap)
            mainHandler.post {
                // If the cover changed since this load began, the result is not shown.
                if (token != coverToken) return@post
                if (bitmap != null) {
                    ivCover.setImageBitmap(bitmap)
                    tvCoverState.text = label
                } else {
                    ivCover.setImageDrawable(null)
                    tvCoverState.text = "$label · 预览没加载出来"
                }
            }
        }
    }

    /** 通过 HTTP 取远程封面并按 maxSize 缩小解码，不落盘。失败返回 null。 */
    private fun fetchRemoteCover(url: String, maxSize: Int = 360): Bitmap? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "BlogPad/1.6 (Android)")
            }
            try {
                // A non-2xx status returns null; finally still disconnects.
                if (conn.responseCode !in 200..299) return null
                // The whole response body is read into memory before it is decoded.
                conn.inputStream.use { decodeSample(it.readBytes(), maxSize) }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /** 先取一次尺寸再按目标缩。sampleSize 取 2 的幂，使宽高都不超过目标。 */
    private fun decodeSample(bytes: ByteArray, maxSize: Int): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sampleSize = 1
            // With maxSize 360, a 1000x500 image gives 500x250 after one halving, then 250x125,
            // giving a sampleSize of 4.
            while (bounds.outWidth / sampleSize > maxSize || bounds.outHeight / sampleSize > maxSize) {
                sampleSize *= 2
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null for an empty path. Absolute http or https URLs pass through unchanged. Relative
     * paths are joined to siteBase() with exactly one slash: "/img/a.png" and "img/a.png" produce
     * the same URL.
     */
    private fun remoteCoverUrl(path: String): String? {
        val value = normalizeCoverPath(path)
        if (value.isEmpty()) return null
        return if (value.startsWith("http://") || value.startsWith("https://")) {
            value
        } else {
            "${ConfigStore.load(this).siteBase()}/${value.trimStart('/')}"
        }
    }

    /** 去掉首尾空白，并把转义的 `\/` 还原成普通 `/`。 */
    private fun normalizeCoverPath(raw: String): String = raw.trim().replace("\\/", "/")

    // ---------- 返回 ----------

    private fun finishWith(draft: Boolean) {
        // If the slug box is still open, its text is used even though it was never collapsed.
        if (slugExpanded) slugValue = etSlug.text.toString()
        val slug = SshPublisher.resolveSlug(slugValue.ifBlank { title })
        val data = Intent()
            .putExtra(RESULT_SLUG, slug)
            .putExtra(RESULT_CATEGORIES, selectedCategories.joinToString(", "))
            .putExtra(RESULT_TAGS, selectedTags.joinToString(", "))
            .putExtra(RESULT_DRAFT, draft)
            .putExtra(RESULT_COVER, coverRemote)
            .putExtra(RESULT_COVER_INBOX, coverInboxId.orEmpty())
        // The flag must be set before finish() so that the override does not replace this OK
        // result with a cancel.
        coverResultSent = true
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun finish() {
        // Covers any finish() that does not come from finishWith, such as btnBack.
        if (!coverResultSent) {
            // 返回键和标题栏返回也把当前封面字段带回去。
            coverResultSent = true
            setResult(Activity.RESULT_CANCELED, Intent()
                .putExtra(RESULT_COVER, coverRemote)
                .putExtra(RESULT_COVER_INBOX, coverInboxId.orEmpty()))
        }
        super.finish()
    }

    /**
     * A blank message hides the line. Calling it with "" therefore also hides an error shown by
     * showError.
     */
    private fun showStatus(message: String) {
        if (message.isBlank()) {
            tvStatus.visibility = View.GONE
        } else {
            tvStatus.visibility = View.VISIBLE
            tvStatus.setTextColor(getColor(R.color.text_secondary))
            tvStatus.text = message
        }
    }

    /**
     * Uses the danger colour. The error stays visible until the next showStatus call.
     */
    private fun showError(message: String) {
        tvStatus.visibility = View.VISIBLE
        tvStatus.setTextColor(getColor(R.color.danger))
        tvStatus.text = message
    }

    // ---------- 工具 ----------

    private fun splitValues(text: String): List<String> =
        text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /**
     * Rounds to the nearest pixel. At a density of 2.75, 8dp is 22 + 0.5, which gives 22 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
