/*
 * Shows the posts of a remote site, filters them by typed text, and publishes, unpublishes or
 * trashes posts on the server. Every read and every change runs on one background thread and posts
 * its result back through a main-looper handler. A shared loading flag keeps a single load or
 * change in flight, and every change ends by calling load again. Load results go into allPosts,
 * and applyFilter then derives the adapter rows, the empty text, the status line and the search
 * tint from it. A failed load that finds a cache sets offlineStamp, which blocks draft toggling
 * and deletion.
 */
package io.github.dalvatro.blogpad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.concurrent.Executors

/**
 * 文章列表：浏览、搜索、发布/转草稿/删除。
 *
 * 读取成功后写入本地缓存；读取失败时若有缓存就退回缓存并进入离线模式，
 * 离线时不能切换草稿状态或删除，搜索照常。
 */
class PostListActivity : Activity() {

    private lateinit var listView: ListView
    private lateinit var tvEmpty: TextView
    private lateinit var tvStatus: TextView
    private lateinit var etSearch: EditText
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var searchInline: View
    private lateinit var tvTitle: View
    private lateinit var btnSearch: ImageButton
    private lateinit var btnClearSearch: View

    /**
     * Posted runnables also pass through dispatchMessage, so results that arrive after the
     * activity is finishing or destroyed are dropped and never touch dead views.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            if (!isFinishing && !isDestroyed) super.dispatchMessage(msg)
        }
    }
    /**
     * With one thread, loads and mutations run in the order they were submitted; onDestroy calls
     * shutdownNow, which interrupts any task still running.
     */
    private val worker = Executors.newSingleThreadExecutor()

    private val adapter = PostAdapter()
    /**
     * Unfiltered list from the last successful load or from the cache; the adapter only holds the
     * filtered subset.
     */
    private var allPosts: List<PostMeta> = emptyList()
    /**
     * Set on the main thread before work is submitted and cleared inside the posted callback; both
     * load and mutate refuse to start while it is true.
     */
    private var loading = false
    /**
     * True only when a load failed and no cache existed; updateEmpty checks it first to pick the
     * failure text.
     */
    private var loadFailed = false
    private var searchOpen = false

    /** 缓存保存时间；>0 表示当前列表来自本地缓存。 */
    private var offlineStamp: Long = 0L
    /**
     * Kept while cached posts are shown, so updateStatus can say why the list is offline.
     */
    private var lastError: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_list)

        listView = findViewById(R.id.listPosts)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvStatus = findViewById(R.id.tvStatus)
        etSearch = findViewById(R.id.etSearch)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        searchInline = findViewById(R.id.searchInline)
        tvTitle = findViewById(R.id.tvTitle)
        btnSearch = findViewById(R.id.btnSearch)
        btnClearSearch = findViewById(R.id.btnClearSearch)

        swipeRefresh.setColorSchemeColors(getColor(R.color.brand))
        // load clears the spinner itself when it skips or fails early, so the spinner never stays
        // stuck.
        swipeRefresh.setOnRefreshListener { load() }

        listView.adapter = adapter
        // postAt returns null for a position outside the items, and then the tap does nothing.
        listView.setOnItemClickListener { _, _, pos, _ ->
            adapter.postAt(pos)?.let { openEditor(it.path) }
        }
        listView.setOnItemLongClickListener { _, _, pos, _ ->
            adapter.postAt(pos)?.let { showActions(it) }
            // Returning true consumes the long press, so the normal click does not fire as well.
            true
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit re-filters at once, including the setText("") done by the clear button.
            override fun afterTextChanged(s: Editable?) = applyFilter()
        })

        findViewById<View>(R.id.btnNew).setOnClickListener { openEditor(null) }
        btnSearch.setOnClickListener { if (searchOpen) closeSearch() else openSearch() }
        btnClearSearch.setOnClickListener { etSearch.setText("") }
        // 用 INVISIBLE 而不是 GONE，保留占位。
        btnClearSearch.visibility = View.INVISIBLE
        findViewById<View>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // 点击标题进关于页
        tvTitle.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        // 键盘上的搜索/完成键收起搜索条。
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH ||
                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
            ) {
                // closeSearch keeps the typed query, so the filter stays applied after the bar is
                // dismissed.
                closeSearch()
                true
            } else false
        }

        // 自动检查更新；有新版本时弹一条提示。
        UpdateChecker.autoCheck(this) { tag ->
            Toast.makeText(this, "检测到新版本 $tag，请到关于页更新", Toast.LENGTH_LONG).show()
        }
    }

    private fun openSearch() {
        if (searchOpen) return
        searchOpen = true
        btnSearch.setImageResource(R.drawable.ic_close)
        // 先隐藏标题。
        tvTitle.visibility = View.GONE

        // 搜索框从右侧滑入并淡入。
        searchInline.animate().cancel()
        searchInline.alpha = 0f
        searchInline.visibility = View.VISIBLE
        // The post runs after layout, so width is measured; a view just switched from GONE could
        // still report 0 and would not slide.
        searchInline.post {
            // Starts the bar exactly one bar-width to the right, fully off its slot.
            searchInline.translationX = searchInline.width.toFloat()
            searchInline.animate()
                .translationX(0f).alpha(1f).setDuration(180).start()
            etSearch.requestFocus()
            etSearch.setSelection(etSearch.text.length)
            getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT)
        }
        // searchOpen is already true here, so the icon turns brand-coloured.
        updateSearchTint()
    }

    private fun closeSearch() {
        if (!searchOpen) return
        searchOpen = false
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(etSearch.windowToken, 0)
        etSearch.clearFocus()
        // 关闭后保留当前关键词过滤。
        btnSearch.setImageResource(R.drawable.ic_search)

        // Cancels any unfinished open animation so it cannot override the slide-out.
        searchInline.animate().cancel()
        searchInline.animate()
            .translationX(searchInline.width.toFloat()).alpha(0f).setDuration(150)
            .withEndAction {
                // Once hidden, translation and alpha go back to rest, so the view is not left
                // offset or transparent.
                searchInline.visibility = View.GONE
                searchInline.translationX = 0f
                searchInline.alpha = 1f
            }
            .start()
        // 标题淡入。
        tvTitle.animate().cancel()
        tvTitle.visibility = View.VISIBLE
        tvTitle.alpha = 0f
        tvTitle.animate().alpha(1f).setDuration(180).start()
        // The tint stays brand-coloured if a query remains, which marks the list as still
        // filtered.
        updateSearchTint()
    }

    /**
     * 搜索图标兼任「当前有过滤」的提示：展开或已有关键词时着品牌色，
     * 否则用次要文字色。
     */
    private fun updateSearchTint() {
        // For example, with the bar closed and "kotlin" typed, active is true and the icon stays
        // brand-coloured.
        val active = searchOpen || etSearch.text.toString().isNotEmpty()
        btnSearch.setColorFilter(
            getColor(if (active) R.color.brand else R.color.text_secondary)
        )
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the activity returns, for example from the editor or settings, so
        // changes made there show up.
        load()
    }

    override fun onBackPressed() {
        if (searchOpen) { closeSearch(); return }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        worker.shutdownNow()
    }

    private fun openEditor(path: String?) {
        val intent = Intent(this, MainActivity::class.java)
        // A null path adds no extra, which opens the editor on a new post.
        if (path != null) intent.putExtra(MainActivity.EXTRA_REMOTE_PATH, path)
        startActivity(intent)
    }

    // ===== 读取列表：成功则拉取并落盘，失败则退回本地缓存 =====

    private fun load() {
        // A load or mutation is already running and will refresh the list itself; only the pull
        // spinner is stopped.
        if (loading) {
            swipeRefresh.isRefreshing = false
            return
        }
        val cfg = ConfigStore.load(this)
        // Connection errors are checked first; the elvis takes the first non-null message, and
        // null means both are ready.
        val configErr = cfg.connectionReady() ?: cfg.siteReady()
        if (configErr != null) {
            swipeRefresh.isRefreshing = false
            allPosts = emptyList()
            offlineStamp = 0L
            lastError = ""
            // applyFilter must run before the two lines below, because its updateEmpty and
            // updateStatus would otherwise overwrite the setup text and the error status.
            applyFilter()
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "还没有配置服务器\n先到「设置」里填写连接和站点信息"
            showStatus(configErr, isError = true)
            return
        }

        loading = true
        loadFailed = false
        showStatus("正在读取文章列表…", isError = false)
        worker.execute {
            try {
                val posts = PostRepository.listPosts(cfg)
                handler.post { onLoaded(posts) }
            } catch (e: Exception) {
                // An exception without a message is reported by its class name.
                val msg = e.message ?: e.javaClass.simpleName
                handler.post { onLoadFailed(msg) }
            }
        }
    }

    private fun onLoaded(posts: List<PostMeta>) {
        loading = false
        swipeRefresh.isRefreshing = false
        loadFailed = false
        offlineStamp = 0L
        lastError = ""
        allPosts = posts
        // Each successful load replaces the cache that onLoadFailed falls back to.
        PostCacheStore.save(this, posts)
        // 顺带刷新分类索引。
        TaxonomyStore.save(this, PostRepository.buildTaxonomy(posts))
        applyFilter()
    }

    /** 读取失败：有缓存就退回缓存进入离线模式，否则清空列表并显示错误。 */
    private fun onLoadFailed(msg: String) {
        loading = false
        swipeRefresh.isRefreshing = false
        lastError = msg

        // With a cache, loadFailed stays false from load, and updateStatus shows the offline line;
        // a savedAt of 0 would not count as offline.
        val cached = PostCacheStore.load(this)
        if (cached != null) {
            offlineStamp = cached.savedAt
            allPosts = cached.posts
            applyFilter()
            return
        }
        offlineStamp = 0L
        loadFailed = true
        allPosts = emptyList()
        applyFilter()
        // Called after applyFilter, since updateStatus would otherwise replace the error with "0
        // 篇".
        showStatus(msg, isError = true)
    }

    // ===== 搜索过滤 =====

    private fun applyFilter() {
        // Trimming means a query of only spaces counts as empty and shows every post.
        val query = etSearch.text.toString().trim()
        btnClearSearch.visibility = if (query.isEmpty()) View.INVISIBLE else View.VISIBLE

        val filtered = if (query.isEmpty()) allPosts else allPosts.filter { matches(it, query) }
        adapter.setItems(filtered)
        updateEmpty(query)
        updateStatus()
        updateSearchTint()
    }

    /** 标题、文件名(slug)、标签、分类都参与匹配，忽略大小写。 */
    private fun matches(post: PostMeta, query: String): Boolean {
        // Case-insensitive substring test; "Kot" matches a tag "kotlin". Kotlin's lowercase() uses
        // the root locale.
        val q = query.lowercase()
        if (post.title.lowercase().contains(q)) return true
        if (post.slug.lowercase().contains(q)) return true
        if (post.tags.any { it.lowercase().contains(q) }) return true
        if (post.categories.any { it.lowercase().contains(q) }) return true
        return false
    }

    private fun updateEmpty(query: String) {
        if (adapter.count > 0) {
            tvEmpty.visibility = View.GONE
            return
        }
        tvEmpty.visibility = View.VISIBLE
        // Order matters: failure wins, then the two no-match cases, and the offline text only
        // appears when the cache itself holds no posts.
        tvEmpty.text = when {
            loadFailed -> "读取失败\n检查网络与服务器配置后点「刷新」"
            allPosts.isNotEmpty() && query.isNotEmpty() -> "没有匹配「$query」的文章"
            allPosts.isNotEmpty() -> "没有匹配的文章"
            offlineStamp > 0 -> "本地缓存里也没有文章\n联网后点「刷新」重新读取"
            else -> "这个目录下还没有文章\n点右上角「新建」写第一篇"
        }
    }

    private fun updateStatus() {
        // Offline status takes precedence over the post counts.
        if (offlineStamp > 0) {
            // 附上最近一次的错误（最多 40 字）。
            val why = lastError.replace('\n', ' ').take(40).let { if (it.isEmpty()) "" else "｜$it" }
            showStatus("离线缓存 · ${PostCacheStore.stamp(offlineStamp)} 同步$why", isError = true)
            return
        }
        if (allPosts.isEmpty()) {
            showStatus("0 篇", isError = false)
            return
        }
        // For example, 3 rows shown out of 10 gives "匹配 3 / 10 篇"; when all are shown it gives "共
        // 10 篇".
        val shown = adapter.count
        showStatus(
            if (shown == allPosts.size) "共 ${allPosts.size} 篇"
            else "匹配 $shown / ${allPosts.size} 篇",
            isError = false,
        )
    }

    private fun showStatus(text: String, isError: Boolean) {
        tvStatus.text = text
        // Blank text leaves the previous colour unchanged.
        if (text.isBlank()) return
        tvStatus.setTextColor(
            getColor(if (isError) R.color.danger else R.color.text_secondary)
        )
    }

    // ===== 发布 / 转草稿 / 删除 =====

    private fun showActions(post: PostMeta) {
        // Published posts go straight to the delete confirmation; only drafts get the menu, so
        // toggleDraft is reached here only for drafts.
        if (!post.draft) {
            confirmDelete(post)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(post.title)
            .setItems(arrayOf("转为已发布", "移入回收站")) { _, which ->
                when (which) {
                    // which is the index into the items array above.
                    0 -> toggleDraft(post)
                    1 -> confirmDelete(post)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun toggleDraft(post: PostMeta) {
        if (offlineStamp > 0) { toast("当前离线，联网后再改状态"); return }
        // For a draft, publish is true and setDraft receives false.
        val publish = post.draft
        mutate(if (publish) "正在发布…" else "正在转为草稿…") { cfg ->
            val changed = PostRepository.setDraft(cfg, post.path, !publish)
            when {
                // A false result from setDraft means nothing changed, and the message reports the
                // state the post is already in.
                !changed -> "《${post.title}》已经是${if (publish) "已发布" else "草稿"}状态"
                publish -> "已发布《${post.title}》"
                else -> "《${post.title}》已转为草稿"
            }
        }
    }

    private fun confirmDelete(post: PostMeta) {
        // Checked before the dialog appears, so no confirmation is shown while offline.
        if (offlineStamp > 0) { toast("当前离线，联网后再删除"); return }
        AlertDialog.Builder(this)
            .setTitle("把《${post.title}》移入回收站？")
            .setMessage(
                "文章会搬到站点的 .blogpad-trash 里，只被它引用的图片一起搬走，" +
                "然后立即重建站点，线上这篇文章当场 404。\n\n随时可以去设置页的「文章」回收站把它搬回来。" +
                "构建失败会自动整批退回，文章不受影响。"
            )
            .setNegativeButton("取消", null)
            .setPositiveButton("移入回收站") { _, _ ->
                mutate("正在移入回收站…") { cfg ->
                    val result = PostRepository.delete(cfg, post.path)
                    // For example, 2 attachments add "，带走 2 张独占图"; 0 adds nothing.
                    val owned = if (result.attachments > 0)
                        "，带走 ${result.attachments} 张独占图" else ""
                    "《${post.title}》已下线$owned"
                }
            }
            .show()
    }

    /** 在后台跑一个会改动服务器的操作，结束后提示结果并重新读取列表。 */
    private fun mutate(start: String, action: (Config) -> String) {
        // Shares the loading flag with load, so a mutation never overlaps a list read.
        if (loading) { toast("上一个操作还没结束，请稍候"); return }
        val cfg = ConfigStore.load(this)
        // The return inside let leaves mutate itself, so the first config error is toasted and
        // nothing starts.
        cfg.connectionReady()?.let { toast(it); return }
        cfg.siteReady()?.let { toast(it); return }

        loading = true
        showStatus(start, isError = false)
        worker.execute {
            try {
                // Runs on the worker thread, and the string it returns becomes the toast.
                val message = action(cfg)
                handler.post {
                    loading = false
                    toast(message)
                    // loading is cleared first, otherwise load would see it set and skip.
                    load()
                }
            } catch (e: Exception) {
                val msg = e.message ?: e.javaClass.simpleName
                handler.post {
                    loading = false
                    AlertDialog.Builder(this)
                        .setTitle("操作失败")
                        .setMessage(msg)
                        .setPositiveButton("知道了", null)
                        .show()
                    // The list is reloaded after a failure too, so it shows whatever state the
                    // server ended in.
                    load()
                }
            }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** 草稿行的状态用 warning 色、已发布行用次要文字色；草稿的标签行去掉「草稿」标签，避免与状态重复。 */
    private class PostAdapter : BaseAdapter() {
        // setItems copies into this list, so later changes to the caller's list do not affect the
        // rows.
        private val items = ArrayList<PostMeta>()

        fun setItems(list: List<PostMeta>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        fun postAt(position: Int): PostMeta? = items.getOrNull(position)

        override fun getCount() = items.size
        override fun getItem(position: Int): Any? = items.getOrNull(position)
        // Ids are positions, so they change whenever the filter changes.
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Every field and the tag visibility are set on each call, so a recycled row keeps
            // nothing from its previous post.
            val view = convertView
                ?: LayoutInflater.from(parent!!.context).inflate(R.layout.item_post, parent, false)
            val post = items[position]

            view.findViewById<TextView>(R.id.tvItemTitle).text = post.title
            view.findViewById<TextView>(R.id.tvItemDate).text = post.date

            val tvStatus = view.findViewById<TextView>(R.id.tvItemStatus)
            tvStatus.text = if (post.draft) "草稿" else "已发布"
            tvStatus.setTextColor(
                view.context.getColor(if (post.draft) R.color.warning else R.color.text_secondary)
            )

            val tvTags = view.findViewById<TextView>(R.id.tvItemTags)
            // The "草稿" tag is hidden only on drafts; a published post with that tag still shows
            // it.
            val shownTags = post.tags.filterNot { it == "草稿" && post.draft }
            if (shownTags.isEmpty()) {
                tvTags.visibility = View.GONE
            } else {
                tvTags.visibility = View.VISIBLE
                tvTags.text = shownTags.joinToString("  ·  ")
            }
            return view
        }
    }
}
