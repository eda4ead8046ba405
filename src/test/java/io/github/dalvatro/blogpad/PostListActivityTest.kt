package io.github.dalvatro.blogpad

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PostListActivityTest {

    private fun launch(cfg: Config): PostListActivity {
        ConfigStore.save(RuntimeEnvironment.getApplication(), cfg)
        val a = Robolectric.buildActivity(PostListActivity::class.java).setup().get()
        waitFor(what = "列表") { !status(a).startsWith("正在") }
        return a
    }

    private fun status(a: PostListActivity) = a.findViewById<TextView>(R.id.tvStatus).text.toString()

    /** 列表里第 i 行的标题 / 日期 / 状态 / 标签，取自列表真实的 adapter。 */
    private fun row(a: PostListActivity, i: Int): List<String> {
        val lv = a.findViewById<ListView>(R.id.listPosts)
        val v = lv.adapter.getView(i, null, lv)
        return listOf(R.id.tvItemTitle, R.id.tvItemDate, R.id.tvItemStatus, R.id.tvItemTags)
            .map { v.findViewById<TextView>(it).let { t -> if (t.visibility == View.VISIBLE) t.text.toString() else "" } }
    }

    private fun longPress(a: PostListActivity, title: String) {
        val lv = a.findViewById<ListView>(R.id.listPosts)
        val i = (0 until lv.adapter.count).first { row(a, it)[0] == title }
        lv.onItemLongClickListener.onItemLongClick(lv, lv.adapter.getView(i, null, lv), i, i.toLong())
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** 下拉刷新：Robolectric 不画帧，圈圈的归位动画走不完，于是直接调 SwipeRefreshLayout 收到的监听器。 */
    private fun pull(a: PostListActivity) {
        val s = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        s.isRefreshing = true
        (f.get(s) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** 站点里除 public/ 与批次标题文件外的全部文件及内容。 */
    private fun snapshot(dir: File = TestSite.root): Map<String, String> = dir.walkTopDown()
        .filter { it.isFile && !it.path.contains("/public/") && it.name != ".blogpad-source" }
        .associate { it.relativeTo(dir).path to it.readText() }

    @Test
    fun listShowsPostsSearchesAndRefreshes() {
        val a = launch(TestSite.reset())
        assertEquals("共 3 篇", status(a))
        assertEquals(listOf("第三篇", "2024-07-01 08:00", "已发布", ""), row(a, 0))
        assertEquals(listOf("草稿一篇", "2024-06-01 09:30", "草稿", "随笔"), row(a, 1))
        assertEquals(listOf("Hello World", "2024-05-01 10:00", "已发布", "Go  ·  Hugo"), row(a, 2))

        a.findViewById<View>(R.id.btnSearch).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.searchInline).visibility)
        val et = a.findViewById<EditText>(R.id.etSearch)
        for ((q, want) in listOf("hugo" to "Hello World", "third" to "第三篇", "生活" to "草稿一篇")) {
            et.setText(q)
            assertEquals(q, "匹配 1 / 3 篇", status(a))
            assertEquals(want, row(a, 0)[0])
        }
        et.setText("zzz")
        assertEquals("匹配 0 / 3 篇", status(a))
        assertEquals("没有匹配「zzz」的文章", a.findViewById<TextView>(R.id.tvEmpty).text.toString())
        et.setText("")

        TestSite.write("content/post/sub/new-one.md", "---\ntitle: \"新来的\"\ndate: 2024-08-01\n---\n正文\n")
        pull(a)
        waitFor(what = "刷新") { status(a) == "共 4 篇" }
        assertFalse(a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
        assertEquals(listOf("新来的", "2024-08-01", "已发布", ""), row(a, 0))
    }

    @Test
    fun publishDraftChangesOnlyDraftLineAndBuilds() {
        val a = launch(TestSite.reset())
        val md = TestSite.file("content/post/draft-note.md")
        val before = md.readText()
        assertFalse(TestSite.file("public/archives/draft-note/index.html").exists())

        longPress(a, "草稿一篇")
        shadowOf(dialog()).clickOnItem(0)
        waitFor(what = "发布") { ShadowToast.getTextOfLatestToast() == "已发布《草稿一篇》" && status(a) == "共 3 篇" }
        assertEquals(before.replace("\ndraft: true\n", "\ndraft: false\n"), md.readText())
        assertTrue(TestSite.file("public/archives/draft-note/index.html").readText().contains("草稿一篇"))
        assertEquals("已发布", row(a, 1)[2])
    }

    @Test
    fun trashPublishedPostMovesOnlyItsOwnImages() {
        val a = launch(TestSite.reset())
        val md = TestSite.file("content/post/hello-world.md").readText()
        longPress(a, "Hello World")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "删除") { status(a) == "共 2 篇" }
        assertEquals("《Hello World》已下线，带走 1 张独占图", ShadowToast.getTextOfLatestToast())

        val trash = TestSite.file(".blogpad-trash")
        val batch = File(trash, "posts").list()!!.single()
        assertEquals(md, File(trash, "posts/$batch/content/post/hello-world.md").readText())
        assertEquals("Hello World", File(trash, "posts/$batch/.blogpad-source").readText())
        assertEquals(setOf("static/upload/images/hello-only.png"), snapshot(File(trash, "media/$batch")).keys)
        assertFalse(TestSite.file("content/post/hello-world.md").exists())
        assertTrue(TestSite.file("static/upload/images/shared.png").exists())
        assertFalse(TestSite.file("public/archives/hello-world").exists())
    }

    @Test
    fun trashKeepsImagesOfTrashedPostsAndDecodesUrls() {
        TestSite.reset()
        // hello-world 已在回收站：它引用的 shared.png 仍受保护（draft-note 用绝对 URL 引用它）。
        TestSite.file("content/post/hello-world.md").renameTo(
            TestSite.write(".blogpad-trash/posts/20240101_000000-old/content/post/hello-world.md", ""))
        val a = launch(TestSite.config())
        longPress(a, "草稿一篇")
        shadowOf(dialog()).clickOnItem(1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "删除") { status(a) == "共 1 篇" }
        val media = TestSite.file(".blogpad-trash/media").listFiles()!!.single()
        assertEquals(setOf("draft-only.png", "a+b.png", "my doc.pdf", "draft-cover.png"),
            snapshot(media).keys.map { it.substringAfterLast('/') }.toSet())
        assertTrue(TestSite.file("static/upload/images/shared.png").exists())
        assertTrue(TestSite.file("static/upload/images/orphan.png").exists())
    }

    @Test
    fun failedBuildRestoresDraftFlagAndTrashedFiles() {
        TestSite.reset()
        val a = launch(TestSite.config(buildCmd = "false"))
        val before = snapshot()
        fun failure(): String {
            waitFor(what = "失败对话框") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && status(a) == "共 3 篇" }
            val d = dialog()
            assertEquals("操作失败", shadowOf(d).title.toString())
            return shadowOf(d).message.toString().also { d.dismiss() }
        }

        longPress(a, "草稿一篇")
        shadowOf(dialog()).clickOnItem(0)
        dialog().dismiss()
        assertTrue(failure().startsWith("构建失败，状态已还原"))
        assertEquals(before, snapshot())

        longPress(a, "草稿一篇")
        shadowOf(dialog()).clickOnItem(1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(failure().startsWith("构建失败，已整批退回"))
        assertEquals(before, snapshot())
        // 图片确实搬过（媒体批次只在搬成功后写标题文件），又都搬了回来。
        assertTrue(TestSite.file(".blogpad-trash/media").listFiles()!!.single().resolve(".blogpad-source").isFile)
    }

    @Test
    fun offlineShowsCachedListAndRefusesChanges() {
        val a = launch(TestSite.reset())
        assertEquals("共 3 篇", status(a))
        val before = snapshot()
        TestSite.stopSsh()
        val b = try {
            launch(TestSite.config()).also { b ->
                assertTrue(status(b), Regex("离线缓存 · \\d\\d-\\d\\d \\d\\d:\\d\\d 同步｜连接被拒绝：.+").matches(status(b)))
                assertEquals(listOf("Hello World", "2024-05-01 10:00", "已发布", "Go  ·  Hugo"), row(b, 2))
                longPress(b, "Hello World")
                assertEquals("当前离线，联网后再删除", ShadowToast.getTextOfLatestToast())
                longPress(b, "草稿一篇")
                shadowOf(dialog()).clickOnItem(0)
                assertEquals("当前离线，联网后再改状态", ShadowToast.getTextOfLatestToast())
                assertEquals(before, snapshot())
            }
        } finally {
            TestSite.startSsh()
        }
        // 端口变了，用新配置；联网后下拉刷新退出离线模式。
        ConfigStore.save(b, TestSite.config())
        pull(b)
        waitFor(what = "重新联网") { status(b) == "共 3 篇" }
    }
}
