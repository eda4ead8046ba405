/*
 * Tests the publish settings screen reached through the real flow: post list, editor, Done. Its
 * result is then handed back to the editor, and the published Markdown and built HTML on TestSite
 * are checked. The cases cover category and tag chips, slug editing, cover picking through the
 * crop screen, the pending cover held in CoverPendingStore and AttachmentInbox, and leaving the
 * screen while a remote cover load is retrying. openMeta sets editor, metaRequest and metaScreen,
 * and pickAndCrop sets cropRequest. They must run before any step that hands a result back or
 * drives the screen's lifecycle. Native graphics mode makes bitmap pixels, PNG and JPEG encoding,
 * and decoding real, so crop regions and colours can be checked.
 */
package io.github.dalvatro.blogpad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishMetaActivityTest {
    /**
     * A getter, so each use fetches the current test application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var editor: MainActivity
    private lateinit var metaRequest: Intent
    private lateinit var cropRequest: Intent
    private lateinit var metaScreen: ActivityController<PublishMetaActivity>

    /**
     * Every test starts from a reset site whose config is already saved, so the list screen in
     * openMeta can connect.
     */
    @Before
    fun site() = ConfigStore.save(app, TestSite.reset())

    @Test
    fun optionsChosenOnMetaScreenArePublishedByEditor() {
        val meta = openMeta(null, "Meta Post")
        // 列表读过一次，分类标签当场从缓存出来
        assertEquals(listOf("技术", "生活"), chips(meta, R.id.layoutCategoryChips))
        assertEquals(listOf("Go", "Hugo", "随笔"), chips(meta, R.id.layoutTagChips))
        assertEquals("正文 2 字 · 标题 9 字", text(meta, R.id.tvWordCount))
        // Tapping 技术 and then 生活 leaves only 生活 selected, so choosing a category replaces the
        // previous one.
        tap(meta, "技术"); tap(meta, "生活")
        tap(meta, "Go"); tap(meta, "随笔")
        meta.findViewById<View>(R.id.btnNewTag).performClick()
        // A new tag typed as HUGO selects the existing Hugo chip instead of adding a new one. The
        // next assert shows it selected first.
        newName("HUGO")
        assertEquals(listOf("生活"), selected(meta, R.id.layoutCategoryChips))
        assertEquals(listOf("Hugo", "Go", "随笔"), selected(meta, R.id.layoutTagChips))
        // The default slug comes from the title "Meta Post" and is shown as the archive path
        // /archives/meta-post/.
        assertEquals("/archives/meta-post/", text(meta, R.id.tvSlug))
        meta.findViewById<View>(R.id.tvSlug).performClick()
        // The slug editor is shown on tapping the slug line. The typed "My Slug" is published as
        // my-slug.
        meta.findViewById<EditText>(R.id.etSlug).apply { assertEquals(View.VISIBLE, visibility); setText("My Slug") }
        meta.findViewById<View>(R.id.btnPublish).performClick()

        val md = handBackAndPublish(meta, "my-slug")
        // The tag order written to the front matter is Go, 随笔, Hugo, not the chip selection order
        // Hugo, Go, 随笔.
        assertTrue(md, md.contains("draft: false\nslug: \"my-slug\"\ncategories: [\"生活\"]\ntags: [\"Go\", \"随笔\", \"Hugo\"]\n"))
        assertTrue(TestSite.file("public/archives/my-slug/index.html").readText().contains("Meta Post"))
    }

    @Test
    fun croppedCoverIsStagedRememberedAndPublished() {
        val meta = openMeta(null, "Cover Post")
        val crop = pickAndCrop(meta, redBlue())
        tap(crop, "1:1")
        val view = cropView(crop)
        // Dragging from the frame centre 300 px to the left pushes the 1:1 frame against the
        // image's left edge. On the 400x200 image that is bitmap rect (0,0,200,200), the red half.
        drag(view, view.width / 2f, view.height / 2f, -300f, 0f) // 框拖到最左：只剩红色那半
        assertEquals(android.graphics.Rect(0, 0, 200, 200), view.frameInBitmap())
        tap(crop, "完成")
        // The crop screen's result code is delivered back to the meta screen under the same
        // request Intent it launched.
        shadowOf(meta).receiveResult(cropRequest, shadowOf(crop).resultCode, null)
        waitFor(what = "暂存封面") { thumb(meta) != null }
        // The staged cover is kept as an AttachmentInbox id in CoverPendingStore with kind COVER.
        val id = CoverPendingStore.load(app)!!
        assertEquals(MediaKind.COVER, AttachmentInbox.find(app, id)!!.kind)

        // 离开再进来（不带封面参数），封面还在
        meta.findViewById<View>(R.id.btnBack).performClick()
        // Relaunching with the same request Intent, which carries no cover, still shows the cover.
        // It is restored from CoverPendingStore.
        val again = Robolectric.buildActivity(PublishMetaActivity::class.java, metaRequest).setup().get()
        assertEquals(200, thumb(again)!!.width)
        again.findViewById<View>(R.id.ivCover).performClick()
        val large = ShadowDialog.getLatestDialog().apply { assertTrue(isShowing) }.window!!.decorView
        assertEquals(200, (find<ImageView>(large).drawable as BitmapDrawable).bitmap.width)
        again.findViewById<View>(R.id.btnPublish).performClick()

        val md = handBackAndPublish(again, "cover-post")
        // The uploaded cover is named from the slug plus eight hex digits and saved as JPEG under
        // /upload/covers/.
        val url = Regex("image: \"(/upload/covers/cover-post-cover-[0-9a-f]{8}\\.jpg)\"").find(md)!!.groupValues[1]
        val jpeg = TestSite.file("static$url").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(200, jpeg.width); assertEquals(200, jpeg.height)
        // A pixel near the right edge of the published 200x200 JPEG is still strongly red,
        // confirming the left half was kept.
        assertTrue(Color.red(jpeg.getPixel(190, 100)) > 200 && Color.blue(jpeg.getPixel(190, 100)) < 60)
        assertTrue(TestSite.file("public/archives/cover-post/index.html").readText().contains("<img src=$url>"))
        // Publishing consumes the staged attachment, so its inbox entry is gone.
        assertNull(AttachmentInbox.find(app, id))
    }

    @Test
    fun editHeader_serverTaxonomy_newCategoryRefusesEmptyName() {
        // The post cache is cleared before Done, so the meta screen has no cached chips and must
        // load the categories from the server.
        val meta = openMeta("hello-world") { app.getSharedPreferences("blogpad_post_cache", 0).edit().clear().commit() }
        assertEquals(app.getString(R.string.publish_header_edit), text(meta, R.id.tvHeader))
        assertEquals(app.getString(R.string.btn_publish_and_save), text(meta, R.id.btnPublish))
        waitFor(what = "服务器上的分类") { chips(meta, R.id.layoutCategoryChips).contains("生活") }
        assertEquals(listOf("技术"), selected(meta, R.id.layoutCategoryChips))
        meta.findViewById<View>(R.id.btnNewCategory).performClick()
        // A name of only spaces is rejected. The dialog stays open with an error on its field.
        val dialog = newName("  ")
        assertTrue(dialog.isShowing)
        assertEquals("名称不能为空", find<EditText>(dialog.window!!.decorView).error.toString())
        newName("旅行")
        assertFalse(dialog.isShowing)
        assertEquals(listOf("旅行"), selected(meta, R.id.layoutCategoryChips))
        meta.findViewById<View>(R.id.btnSaveDraft).performClick()
        val out = shadowOf(meta).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(meta).resultCode)
        // Saving a draft finishes with RESULT_OK and the draft flag, chosen category and unchanged
        // slug as extras.
        assertTrue(out.getBooleanExtra(PublishMetaActivity.RESULT_DRAFT, false))
        assertEquals("旅行", out.getStringExtra(PublishMetaActivity.RESULT_CATEGORIES))
        assertEquals("hello-world", out.getStringExtra(PublishMetaActivity.RESULT_SLUG))
    }

    @Test
    fun remoteCover_lockAndFreeRatioRemembered_originalCancelClear() {
        // Serves a 64x48 PNG at the cover path referenced by draft-note, so the remote thumbnail
        // can load.
        TestSite.file("public/upload/covers/draft-cover.png").writeBytes(png(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
        val meta = openMeta("draft-note")
        waitFor(what = "远程封面缩略图") { thumb(meta)?.width == 64 }
        assertEquals("draft-cover.png", text(meta, R.id.tvCoverState))

        val image = redBlue()
        var crop = pickAndCrop(meta, image)
        // selected(crop, 0) reads the crop screen's ratio row, where 16:9 starts selected.
        assertEquals(listOf("16:9"), selected(crop, 0))
        var view = cropView(crop)
        var f = frame(view)
        // Drags the bottom-right corner up and left while the ratio is locked. The frame shrinks
        // but keeps 16:9 within 0.01.
        drag(view, f.right, f.bottom, -100f, -20f) // 锁定：拖角仍是 16:9
        assertTrue(frame(view).width() < f.width() - 20)
        assertEquals(16f / 9f, frame(view).width() / frame(view).height(), 0.01f)
        tap(crop, "锁定比例")
        f = frame(view)
        // With the lock off, an uneven drag changes the ratio freely. The resulting bitmap rect
        // defines the free ratio label.
        drag(view, f.right, f.bottom, -10f, -40f) // 自由：比例跟着手指变
        val rect = view.frameInBitmap()!!
        val free = ratioLabel(rect.width().toFloat(), rect.height().toFloat())
        tap(crop, "完成")
        shadowOf(meta).receiveResult(cropRequest, shadowOf(crop).resultCode, null)
        waitFor(what = "暂存裁剪") { text(meta, R.id.tvCoverState).endsWith(".jpg · 发布时上传") }

        crop = pickAndCrop(meta, image) // 上次的自由比例排在最前并选中
        // The free ratio used last time is listed first in the ratio row and preselected on the
        // next crop.
        assertEquals(free, chips(crop, 0).first())
        assertEquals(listOf(free), selected(crop, 0))
        f = frame(cropView(crop))
        // The reopened frame takes the remembered ratio, within 0.02.
        assertEquals(rect.width().toFloat() / rect.height(), f.width() / f.height(), 0.02f)
        tap(crop, "用原图")
        shadowOf(meta).receiveResult(cropRequest, shadowOf(crop).resultCode, null)
        waitFor(what = "暂存原图") { text(meta, R.id.tvCoverState) == "${image.name} · 发布时上传" }
        val original = CoverPendingStore.load(app)!!
        // "Use original" stages the picked file unchanged: the inbox file has the same byte
        // length.
        assertEquals(image.length(), AttachmentInbox.find(app, original)!!.file(app).length())

        crop = pickAndCrop(meta, image)
        tap(crop, "取消")
        shadowOf(meta).receiveResult(cropRequest, shadowOf(crop).resultCode, null)
        // Runs pending main-thread work so any handling of the cancel result is finished before
        // the store is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling the crop keeps the previously staged original.
        assertEquals(original, CoverPendingStore.load(app))

        meta.findViewById<View>(R.id.btnClearCover).performClick()
        assertNull(meta.findViewById<ImageView>(R.id.ivCover).drawable)
        assertNull(AttachmentInbox.find(app, original))
        assertNull(CoverPendingStore.load(app))
        meta.findViewById<View>(R.id.btnSaveDraft).performClick()
        // After clearing, the draft result carries an empty cover string, not a missing extra.
        assertEquals("", shadowOf(meta).resultIntent.getStringExtra(PublishMetaActivity.RESULT_COVER))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun remoteCoverPreviewIsFullSizeAndLeavingDuringRetryIsQuiet() {
        // 封面还取不到时离开页面：等着重试的后台任务被打断，不该让进程崩掉
        val crashes = ArrayList<Throwable>()
        // The default handler is swapped to collect uncaught exceptions from background threads,
        // then restored in finally.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // Points draft-note at a cover file the server lacks, so the thumbnail load keeps
            // failing while the screen closes.
            cover("gone-cover.png")
            val gone = openMeta("draft-note")
            metaScreen.pause().stop().destroy()
            // Reads the private worker executor by reflection. awaitTermination returning true
            // shows it shut down within 10 s after destroy.
            val worker = PublishMetaActivity::class.java.getDeclaredField("worker").apply { isAccessible = true }
            assertTrue((worker.get(gone) as ExecutorService).awaitTermination(10, TimeUnit.SECONDS))
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }

        // 点开已显示缩略图的远程封面：取的是按屏宽的大图，不是 360 的缩略图
        cover("big-cover.png")
        TestSite.file("public/upload/covers/big-cover.png").writeBytes(png(Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888)))
        val meta = openMeta("draft-note")
        // A 1000x750 source gives a 250-wide thumbnail here, yet the tap-to-enlarge preview is 500
        // wide, so the preview is a separate, larger load.
        waitFor(what = "远程封面缩略图") { thumb(meta)?.width == 250 }
        meta.findViewById<View>(R.id.ivCover).performClick()
        waitFor(what = "大图") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val large = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(500, (find<ImageView>(large).drawable as BitmapDrawable).bitmap.width)
    }

    // ---------- 辅助 ----------

    /** 列表 →（+ 写新文章 / 点已有文章）→ 编辑器 → 完成 → 发布设置页。 */
    private fun openMeta(slug: String?, title: String = "", beforeDone: () -> Unit = {}): PublishMetaActivity {
        val list = Robolectric.buildActivity(PostListActivity::class.java).setup().get()
        // Waits until the list reports three posts, which shows the post list has loaded.
        waitFor(what = "列表") { text(list, R.id.tvStatus) == "共 3 篇" }
        if (slug == null) list.findViewById<View>(R.id.btnNew).performClick() else {
            val lv = list.findViewById<ListView>(R.id.listPosts)
            // Finds the post by slug instead of position, so list order does not matter.
            val pos = (0 until lv.adapter.count).first { (lv.adapter.getItem(it) as PostMeta).slug == slug }
            lv.performItemClick(null, pos, pos.toLong())
        }
        editor = Robolectric.buildActivity(MainActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val etTitle = editor.findViewById<EditText>(R.id.etTitle)
        if (slug == null) {
            etTitle.setText(title); editor.findViewById<EditText>(R.id.etBody).setText("正文")
        } else waitFor(what = "读文章") { etTitle.text.isNotEmpty() }
        // The hook runs after the editor is filled but before Done, for state the meta screen
        // should see, such as a cleared cache.
        beforeDone()
        editor.findViewById<View>(R.id.btnDone).performClick()
        // The request Intent is kept so results can be handed back to the editor and the meta
        // screen relaunched with it.
        metaRequest = shadowOf(editor).nextStartedActivityForResult.intent
        // The controller is kept so a test can drive the meta screen through pause, stop and
        // destroy.
        metaScreen = Robolectric.buildActivity(PublishMetaActivity::class.java, metaRequest)
        return metaScreen.setup().get()
    }

    /** 换掉 draft-note 的封面文件名（远程缩略图按 URL 缓存在进程里，各用例各用一个名字）。 */
    private fun cover(name: String) = TestSite.file("content/post/draft-note.md")
        .let { it.writeText(it.readText().replace(Regex("covers/[^\"]+"), "covers/$name")) }

    /** 发布设置页的结果交回编辑器，等它发布完，返回服务器上的文章。 */
    private fun handBackAndPublish(meta: Activity, slug: String): String {
        // Passes the meta screen's result code and Intent to the editor, which then publishes.
        shadowOf(editor).receiveResult(metaRequest, shadowOf(meta).resultCode, shadowOf(meta).resultIntent)
        waitFor(what = "发布") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The dialog shown after publishing holds the post URL on the local HTTP server.
        assertEquals("http://127.0.0.1:${TestSite.httpPort}/archives/$slug/",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        return TestSite.file("content/post/$slug.md").readText()
    }

    /** 选封面 → 选择器交回图片 → 裁剪页（用发布设置页发出的 Intent 启动并完成布局）。 */
    private fun pickAndCrop(meta: PublishMetaActivity, image: File): Activity {
        meta.findViewById<View>(R.id.btnPickCover).performClick()
        val pick = shadowOf(meta).nextStartedActivityForResult.intent
        // 照片选择器单选时不能带 MAX（≤1 时它直接返回 RESULT_CANCELED）
        assertFalse(pick.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 2) <= 1)
        shadowOf(meta).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The cover pick starts the crop screen, which gets the image URI as a string extra.
        cropRequest = shadowOf(meta).nextStartedActivityForResult.intent
        assertEquals(Uri.fromFile(image).toString(), cropRequest.getStringExtra("uri"))
        val crop = Robolectric.buildActivity(CoverCropActivity::class.java, cropRequest).setup().get()
        // Drains the main looper so the crop screen has laid out its view and frame before the
        // test touches them.
        shadowOf(Looper.getMainLooper()).idle()
        return crop
    }

    /** 400x200，左半红、右半蓝。 */
    private fun redBlue(): File {
        val bmp = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        // Pixels with x below 200 are red and the rest blue, giving a 400x200 image with a red
        // left half and a blue right half.
        for (x in 0 until 400) for (y in 0 until 200) bmp.setPixel(x, y, if (x < 200) Color.RED else Color.BLUE)
        return File.createTempFile("pick", ".png").apply { writeBytes(png(bmp)) }
    }

    private fun png(bmp: Bitmap) = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * Fills the latest dialog's first EditText and presses OK. It returns the dialog so the caller
     * can check whether it stayed open.
     */
    private fun newName(name: String): AlertDialog = ShadowAlertDialog.getLatestAlertDialog().apply {
        find<EditText>(window!!.decorView).setText(name)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Sends down, two moves at half and full distance, then up, all with the same down time. The
     * view sees one continuous gesture.
     */
    private fun drag(v: View, x: Float, y: Float, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, k) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + dx * k, y + dy * k, 0))
        }
    }

    /**
     * Copies the private frame by reflection, so later drags do not change a value the test saved.
     */
    private fun frame(v: CoverCropView) = RectF(CoverCropView::class.java.getDeclaredField("frame").apply { isAccessible = true }.get(v) as RectF)
    private fun thumb(a: Activity) = (a.findViewById<ImageView>(R.id.ivCover).drawable as? BitmapDrawable)?.bitmap
    private fun cropView(a: Activity): CoverCropView = find(a.window.decorView)
    /**
     * Takes the first match in pre-order over the tree, so the top-most, earliest child wins.
     */
    private inline fun <reified T : View> find(v: View): T = all(v).filterIsInstance<T>().first()
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    /**
     * Matches the exact text of any TextView, including buttons. It throws if none matches.
     */
    private fun tap(a: Activity, label: String) = all(a.window.decorView).first { it is TextView && it.text == label }.performClick()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** 一排 chip 的文字；[row] 为 0 时是裁剪页的比例行（锁定开关不算）。 */
    private fun chips(a: Activity, row: Int, selectedOnly: Boolean = false): List<String> {
        // The lock toggle reads either 锁定比例 or 自由. It sits in the ratio row and is skipped from
        // the result.
        val lock = all(a.window.decorView).firstOrNull { it is TextView && (it.text == "锁定比例" || it.text == "自由") }
        // For row 0 the group is the lock toggle's parent. With no toggle on screen the !! throws.
        val group: ViewGroup = if (row != 0) a.findViewById(row) else lock!!.parent as ViewGroup
        return (0 until group.childCount).map { group.getChildAt(it) as TextView }
            .filter { it !== lock && (!selectedOnly || it.isSelected) }.map { it.text.toString() }
    }
    private fun selected(a: Activity, row: Int) = chips(a, row, selectedOnly = true)
}
