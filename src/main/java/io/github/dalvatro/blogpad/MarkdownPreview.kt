/*
 * Renders a Markdown string as a vertical stack of native views inside a caller-supplied
 * LinearLayout. render normalises line endings, splits the text into lines and walks them with one
 * index, picking a block kind per line, consuming the run of lines that belongs to it and handing
 * the block to a Builder, which creates and attaches the views. Headings, paragraphs, list bodies
 * and quotes pass through inline(), which turns link, code, bold, strike and italic syntax into
 * spans. Image lines with a single-slash site path or a blank URL become static chips; other image
 * lines get a fixed-height placeholder and are fetched and decoded on a three-thread pool through
 * a shared LRU cache, with the result posted back to the image view. Each render call clears the
 * container first, so it replaces the previous preview.
 */
package io.github.dalvatro.blogpad

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 把文章正文的 Markdown 渲染成原生视图列表——只读、零依赖：
 *  · 块级：ATX 标题(#)、段落、无序/有序列表(嵌套)、引用(>)、代码块(```)、
 *    表格(|)、分割线(--- / *** / ___)、图片行(![alt](url))；
 *  · 行内：**粗体** *斜体* ~~删除~~ `代码` [文字](链接)；
 *  · 图片：站内路径(/...)在发布后才会真正存在，此处显示占位，
 *    不在本地拼域名、不发请求；远程图用 http/https 真实拉取
 *    （占位尺寸 + 内存 LRU + 固定线程池解码缩放，不阻塞主线程）。
 */
object MarkdownPreview {

    /**
     * Colours are kept as hex strings and parsed with Color.parseColor wherever they are used.
     */
    private const val C_ACCENT = "#2F6FED"
    private const val C_CODE_BG = "#F2F3F5"
    private const val C_LINE = "#E3E5E8"
    private const val C_MUTED = "#9AA0A8"
    private const val C_TEXT = "#1A1A1E"

    /**
     * Group 1 is the marker (-, *, + or one to three digits followed by . or )) and group 2 is the
     * body after at least one whitespace; e.g. "12) item" gives "12)" and "item", while "-item"
     * has no space and stays paragraph text.
     */
    private val BULLET = Regex("""^([-*+]|\d{1,3}[.)])\s+(.*)$""")
    /**
     * Matches only when the whole trimmed line is one image; a URL containing whitespace or ')'
     * fails here and the line falls through to paragraph handling, where inline() shows a text
     * placeholder.
     */
    private val IMAGE_LINE = Regex("""^!\[([^\]]*)\]\(([^)\s]*)\)$""")

    // 图片解码结果的内存 LRU：反复重绘只解码一次。上限 12 MiB，按 byteCount 计。
    private val imageCache = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        // Sizes are counted in bytes, so the limit is 12 MiB of pixels; a 1080×1080 bitmap at 4
        // bytes per pixel takes 4,665,600 bytes, so two fit and a third evicts the least recently
        // used.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    // 远程图专用固定线程池：拉取/解码有界并发。
    private val imagePool: ExecutorService = Executors.newFixedThreadPool(3)

    /**
     * Removes and adds views on container, so it runs on the thread that owns that view tree.
     */
    fun render(
        container: LinearLayout,
        markdown: String,
        density: Float,
        onLink: (String) -> Unit
    ) {
        val v = Builder(container, density, onLink)
        // Clearing happens before the blank check, so blank input still wipes the old preview and
        // shows only the muted notice.
        container.removeAllViews()
        val lines = markdown.replace("\r\n", "\n").split("\n")

        if (markdown.isBlank()) {
            v.paragraph("正文为空，没有可预览的内容。", muted = true)
            return
        }

        // Every branch below must advance i by at least one line, or the loop would never end.
        var i = 0
        while (i < lines.size) {
            val raw = lines[i]
            val line = raw.trim()
            if (line.isEmpty()) { i++; continue }

            when {
                // 代码块
                line.startsWith("```") -> {
                    // Text after the opening fence is the language label, e.g. "```kotlin" gives
                    // "kotlin".
                    val lang = line.removePrefix("```").trim()
                    val code = StringBuilder()
                    i++
                    while (i < lines.size && !lines[i].trim().startsWith("```")) {
                        // Code lines are appended raw, not trimmed, so indentation survives; they
                        // are joined with newlines.
                        if (code.isNotEmpty()) code.append('\n')
                        code.append(lines[i]); i++
                    }
                    // If no closing fence exists, the rest of the document has already been
                    // consumed as code.
                    if (i < lines.size) i++ // 收尾 ```
                    v.code(code.toString(), lang)
                }
                // 分割线
                line.isDivider() -> { v.divider(); i++ }
                // 标题
                line.headingLevel() > 0 -> {
                    val level = line.headingLevel()
                    // level + 1 skips the hashes and the space that headingLevel requires, so "##
                    // Title" yields level 2 and text "Title".
                    v.heading(level, line.substring(level + 1).trim()); i++
                }
                // 引用（连续 > 行）
                line.startsWith(">") -> {
                    val q = StringBuilder()
                    while (i < lines.size && lines[i].trim().startsWith(">")) {
                        if (q.isNotEmpty()) q.append('\n')
                        // One leading ">" is removed per line, so a nested ">> x" keeps the second
                        // ">"; the first line without ">" ends the quote.
                        q.append(lines[i].trim().removePrefix(">").trim()); i++
                    }
                    v.quote(q.toString())
                }
                // 列表（连续列表行；按缩进判嵌套）
                line.isBullet() -> {
                    val items = ArrayList<Pair<Int, String>>()
                    while (i < lines.size && lines[i].trim().isBullet()) {
                        // Indent is measured on the untrimmed line at two characters per level,
                        // e.g. "    - b" gives 4 / 2 = 2; the value is then clamped to 0..4.
                        val indent = (lines[i].length - lines[i].trimStart().length) / 2
                        // The trimmed line is stored whole and list() re-matches BULLET to split
                        // it; ordered and unordered items may mix, and markers are shown as
                        // written, not renumbered.
                        items.add(indent.coerceIn(0, 4) to lines[i].trim()); i++
                    }
                    v.list(items)
                }
                // 标准 Markdown 图片行：![alt](url)
                IMAGE_LINE.matches(line) -> {
                    // matches has just succeeded on the same string, so find returns a match here.
                    val m = IMAGE_LINE.find(line)!!
                    v.imageBlock(m.groupValues[1], m.groupValues[2]); i++
                }
                // 表格（连续 | 行）
                line.startsWith("|") -> {
                    // Rows are kept as raw trimmed text, including any separator row, and are not
                    // split into cells.
                    val rows = ArrayList<String>()
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        rows.add(lines[i].trim()); i++
                    }
                    v.table(rows)
                }
                // 普通段落（连续非块行合成一段）
                else -> {
                    val p = StringBuilder()
                    while (i < lines.size) {
                        val l = lines[i].trim()
                        // Stops at any line that would start another block, so a heading or list
                        // right after text begins a new block without a blank line between them.
                        if (l.isEmpty() || l.startsWith("```") || l.startsWith(">") ||
                            (l.startsWith("|")) || l.headingLevel() > 0 ||
                            l.isDivider() || l.isBullet() ||
                            (IMAGE_LINE.matches(l) && p.isNotEmpty())
                        ) break
                        if (p.isNotEmpty()) p.append('\n'); p.append(l); i++
                    }
                    if (p.isNotEmpty()) v.paragraph(p.toString(), muted = false) else i++
                }
            }
        }
    }

    /**
     * Counts at most six leading '#' and requires a space after them: "####### x" stops at six
     * with '#' next and returns 0, and a lone "#" also returns 0.
     */
    private fun String.headingLevel(): Int {
        var n = 0
        while (n < length && n < 6 && this[n] == '#') n++
        return if (n in 1..6 && length > n && this[n] == ' ') n else 0
    }

    private fun String.isBullet() = BULLET.matches(this)

    /**
     * True only for three or more copies of one of -, * or _ with nothing else, so "---" is a
     * divider but "- - -" and "-_-" are not.
     */
    private fun String.isDivider(): Boolean {
        if (length < 3) return false
        val c = this[0]
        if (c != '-' && c != '*' && c != '_') return false
        return all { it == c }
    }

    // ── 行内：[链接] ** * ~~ `code` ────────────────────────────
    private fun inline(s: String, onLink: (String) -> Unit): CharSequence {
        val b = SpannableStringBuilder()
        var i = 0
        while (i < s.length) {
            // ![alt](url) 行内图片 → 占位文字
            if (s.startsWith("![", i)) {
                // indexOf returns -1 when the marker is missing, and the first ] must open "](",
                // so a missing marker or a plain [word] falls back to literal text. Image syntax
                // is tested before links so "![" is not read as a link.
                val mid = s.indexOf(']', i + 2)
                if (mid > 0 && s.startsWith("](", mid)) {
                    val end = s.indexOf(')', mid + 2)
                    if (end > 0) {
                        val alt = s.substring(i + 2, mid)
                        val url = s.substring(mid + 2, end)
                        // A blank alt falls back to the URL, e.g. "![](a.png)" becomes "[图片
                        // a.png]".
                        b.append("[图片 ").append(alt.ifBlank { url }).append(']')
                        i = end + 1; continue
                    }
                }
            }
            // [text](url)
            if (s[i] == '[') {
                val mid = s.indexOf(']', i + 1)
                if (mid > 0 && s.startsWith("](", mid)) {
                    val end = s.indexOf(')', mid + 2)
                    if (end > 0) {
                        val text = s.substring(i + 1, mid)
                        // The URL is trimmed but otherwise passed unchanged to onLink when the
                        // span is clicked.
                        val url = s.substring(mid + 2, end).trim()
                        val start = b.length
                        b.append(text)
                        b.setSpan(linkSpan(url, onLink), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 1; continue
                    }
                }
            }
            // `code`
            if (s[i] == '`') {
                val end = s.indexOf('`', i + 1)
                // Requires at least one character between backticks, so "``" is not a code span at
                // its first backtick.
                if (end > i + 1) {
                    val start = b.length
                    b.append(s.substring(i + 1, end))
                    b.setSpan(TypefaceSpan("monospace"), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    b.setSpan(BackgroundColorSpan(Color.parseColor("#EEF0F3")), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = end + 1; continue
                }
            }
            // **bold** / __bold__
            if (s.startsWith("**", i) || s.startsWith("__", i)) {
                // The closing delimiter must equal the opening one, so "**" closes only with "**"
                // and "__" only with "__"; e.g. "a **b** c" renders "a b c" with b bold.
                val delim = s.substring(i, i + 2)
                val end = s.indexOf(delim, i + 2)
                if (end > i + 2) {
                    val start = b.length
                    b.append(s.substring(i + 2, end))
                    b.setSpan(StyleSpan(Typeface.BOLD), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = end + 2; continue
                }
            }
            // ~~strike~~
            if (s.startsWith("~~", i)) {
                val end = s.indexOf("~~", i + 2)
                if (end > i + 2) {
                    val start = b.length
                    b.append(s.substring(i + 2, end))
                    b.setSpan(StrikethroughSpan(), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = end + 2; continue
                }
            }
            // *italic* / _italic_
            if (s[i] == '*' || s[i] == '_') {
                // Checked after bold and strike so that a double marker is not read as two single
                // ones.
                val c = s[i]
                val end = s.indexOf(c, i + 1)
                if (end > i + 1) {
                    val start = b.length
                    b.append(s.substring(i + 1, end))
                    b.setSpan(StyleSpan(Typeface.ITALIC), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = end + 1; continue
                }
            }
            b.append(s[i]); i++
        }
        return b
    }

    /**
     * Clicks on an empty URL are ignored; the span draws in the accent colour with an underline.
     */
    private fun linkSpan(url: String, onLink: (String) -> Unit): ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) { if (url.isNotEmpty()) onLink(url) }
        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.parseColor(C_ACCENT); ds.isUnderlineText = true
        }
    }

    /**
     * "/img/a.png" is a site path; protocol-relative "//host/..." is not and so takes the fetch
     * path, where readBytes matches no scheme and returns null.
     */
    private fun isSitePath(url: String) = url.startsWith("/") && !url.startsWith("//")

    /** 只解码、不触碰 View：从缓存或 readBytes 取位图并按 maxPx 采样缩放。在 imagePool 里调用 */
    private fun fetchBitmap(context: Context, url: String, maxPx: Int): Bitmap? {
        // LruCache synchronises its own access, so the pool threads can share it.
        imageCache.get(url)?.let { return it }
        val bytes = readBytes(context, url) ?: return null
        // The bounds pass reads only dimensions without allocating pixels; if it fails they stay
        // negative, sample stays 1 and the second decode returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // Doubles the sample size while the longest side is still above maxPx, up to 16; e.g. 4000
        // px with maxPx 1080 goes 1 → 2 → 4, since 4000 / 4 = 1000.
        while (longest / sample > maxPx && sample < 16) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        imageCache.put(url, bmp)
        return bmp
    }

    /** 读取图片字节（http(s) 走网络；content/file 读本地）；其他地址或失败返回 null */
    private fun readBytes(context: Context, url: String): ByteArray? = try {
        when {
            url.startsWith("http://") || url.startsWith("https://") -> {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000; instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "BlogPad/1.6 (Android)")
                }
                try {
                    // Non-2xx responses return null without reading the body.
                    if (conn.responseCode !in 200..299) null
                    else conn.inputStream.use { it.readBytes() }
                } finally {
                    // The finally block disconnects even when reading throws.
                    conn.disconnect()
                }
            }
            url.startsWith("content://") -> context.contentResolver.openInputStream(Uri.parse(url))?.use { it.readBytes() }
            // Only existing regular files are read; directories and missing paths give null.
            url.startsWith("file://") -> Uri.parse(url).path?.let { File(it).takeIf { f -> f.isFile }?.readBytes() }
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    /** 渲染器：按块向 box 追加视图 */
    private class Builder(
        private val box: LinearLayout,
        private val density: Float,
        private val onLink: (String) -> Unit
    ) {
        /**
         * Rounds to the nearest pixel: dp(3) at density 2.75 is 8.25 + 0.5 = 8.75, which gives 8.
         */
        private fun dp(v: Int) = (v * density + 0.5f).toInt()

        /**
         * Each block is full width and wraps its height, and the top margin sets the gap above it.
         */
        private fun attach(view: View, topMarginDp: Int) {
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(topMarginDp) }
            box.addView(view, lp)
        }

        /**
         * sizeSp goes to TextView.textSize, which is in sp; line spacing adds 3dp and multiplies
         * by 1.35.
         */
        private fun label(text: CharSequence, sizeSp: Float, color: String, bold: Boolean = false) =
            TextView(box.context).apply {
                textSize = sizeSp; setTextColor(Color.parseColor(color))
                setLineSpacing(dp(3).toFloat(), 1.35f)
                this.text = text
                if (bold) setTypeface(null, Typeface.BOLD)
            }

        fun heading(level: Int, text: String) {
            // Levels 5 and 6 share 15sp; levels 1 and 2 also get a larger gap above (18dp instead
            // of 14dp).
            val size = when (level) { 1 -> 22f; 2 -> 19f; 3 -> 17f; 4 -> 15.5f; else -> 15f }
            attach(label(MarkdownPreview.inline(text, onLink), size, C_TEXT, bold = true)
                .apply { movementMethod = LinkMovementMethod.getInstance() }, if (level <= 2) 18 else 14)
        }

        fun paragraph(text: String, muted: Boolean) {
            attach(label(MarkdownPreview.inline(text, onLink), 15f, if (muted) C_MUTED else C_TEXT)
                .apply { movementMethod = LinkMovementMethod.getInstance() }, 10)
        }

        fun list(items: List<Pair<Int, String>>) {
            val col = LinearLayout(box.context).apply { orientation = LinearLayout.VERTICAL }
            for ((indent, line) in items) {
                // Items were collected with isBullet, so each should match again here; a line that
                // does not is skipped.
                val m = BULLET.find(line) ?: continue
                val marker = m.groupValues[1]
                val body = m.groupValues[2]
                val row = LinearLayout(box.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // Nesting is shown as 16dp of left padding per level, e.g. level 2 gives 32dp.
                    setPadding(dp(indent * 16), dp(3), 0, dp(3))
                }
                // The marker column is a fixed 26dp, and the body takes the remaining width
                // through weight 1.
                row.addView(label(marker, 14f, C_MUTED), LinearLayout.LayoutParams(dp(26), LinearLayout.LayoutParams.WRAP_CONTENT))
                row.addView(label(MarkdownPreview.inline(body, onLink), 15f, C_TEXT)
                    .apply { movementMethod = LinkMovementMethod.getInstance() },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                col.addView(row, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            attach(col, 8)
        }

        fun quote(text: String) {
            val row = LinearLayout(box.context).apply { orientation = LinearLayout.HORIZONTAL }
            // The 3dp bar uses MATCH_PARENT height, so it stretches to the height of the quote
            // text.
            row.addView(View(box.context).apply { setBackgroundColor(Color.parseColor("#D5D8DE")) },
                LinearLayout.LayoutParams(dp(3), LinearLayout.LayoutParams.MATCH_PARENT))
            row.addView(label(MarkdownPreview.inline(text, onLink), 14.5f, "#5B6068")
                .apply { movementMethod = LinkMovementMethod.getInstance(); setPadding(dp(12), dp(2), 0, dp(2)) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            attach(row, 10)
        }

        fun code(text: String, lang: String) {
            // When a language is given, its caption sits 12dp above and the code block follows at
            // 4dp, so they read as one unit; without it the block gets the full 12dp.
            if (lang.isNotEmpty()) attach(label("代码 · $lang", 11.5f, C_MUTED), 12)
            val scroll = HorizontalScrollView(box.context).apply {
                // Fill-viewport stretches short code to full width so the background covers the
                // row, while long lines scroll sideways instead of wrapping.
                isFillViewport = true
                setBackgroundColor(Color.parseColor(C_CODE_BG))
            }
            scroll.addView(TextView(box.context).apply {
                textSize = 13f
                setTextColor(Color.parseColor("#24262B"))
                typeface = Typeface.MONOSPACE
                this.text = text.ifEmpty { "（空代码块）" }
                setPadding(dp(12), dp(10), dp(12), dp(10))
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            attach(scroll, if (lang.isNotEmpty()) 4 else 12)
        }

        fun table(rows: List<String>) {
            // 表格：可横滑的等宽块，保留整齐列（不解析单元格样式）
            attach(label("表格 · ${rows.size} 行", 11.5f, C_MUTED), 12)
            val scroll = HorizontalScrollView(box.context).apply {
                isFillViewport = true; setBackgroundColor(Color.parseColor(C_CODE_BG))
            }
            scroll.addView(TextView(box.context).apply {
                textSize = 12.5f; setTextColor(Color.parseColor("#24262B"))
                typeface = Typeface.MONOSPACE
                text = rows.joinToString("\n")
                setPadding(dp(12), dp(10), dp(12), dp(10))
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            attach(scroll, 4)
        }

        fun imageBlock(alt: String, url: String) {
            val altText = alt.ifBlank { "图片" }
            // Site paths and blank URLs produce a static chip and start no request.
            if (isSitePath(url) || url.isBlank()) {
                val chip = LinearLayout(box.context).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(Color.parseColor("#EEF0F3"))
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                }
                chip.addView(label("站内图片 · $altText", 12.5f, "#3C4149"))
                chip.addView(label("${url.ifBlank { "（缺少路径）" }} · 发布后可见", 11.5f, C_MUTED))
                attach(chip, 10)
                return
            }
            // 远程图：先放固定高度占位，再异步拉取，成功后替换
            val col = LinearLayout(box.context).apply { orientation = LinearLayout.VERTICAL }
            val caption = label(altText, 11.5f, C_MUTED)
            col.addView(caption)
            // Starts as a fixed 120dp grey placeholder; on success the height switches to wrap
            // content so adjustViewBounds sizes it by the bitmap's aspect ratio.
            val img = ImageView(box.context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
                setBackgroundColor(Color.parseColor("#EEF0F3"))
            }
            col.addView(img, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(120)))
            attach(col, 10)

            // 解码目标边长：360dp 对应的像素，至少 540
            val maxPx = (360 * density).toInt().coerceAtLeast(540)
            // Fetching and decoding run on the pool, and view changes go back through post.
            imagePool.execute {
                // runCatching catches any Throwable from fetching or decoding, and the failure
                // becomes null.
                val bmp = runCatching { fetchBitmap(box.context, url, maxPx) }.getOrNull()
                img.post {
                    if (img.parent == null) return@post // 视图已被移除，不再更新
                    if (bmp != null) {
                        img.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        img.setImageBitmap(bmp)
                        img.setBackgroundColor(Color.TRANSPARENT)
                    } else {
                        // On failure the grey placeholder stays and a caption naming the URL is
                        // added below it.
                        col.addView(label("无法加载：$url", 11f, C_MUTED))
                    }
                }
            }
        }

        fun divider() {
            // Added straight to box instead of through attach so it can also set a bottom margin:
            // 14dp above, 2dp below and 1dp tall.
            val line = View(box.context).apply { setBackgroundColor(Color.parseColor(C_LINE)) }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply {
                topMargin = dp(14); bottomMargin = dp(2)
            }
            box.addView(line, lp)
        }
    }
}
