package io.github.dalvatro.blogpad

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
class MediaManagerActivityTest {

    private val img = "static/upload/images"

    private fun open(intent: Intent? = null): MediaManagerActivity {
        val a = Robolectric.buildActivity(MediaManagerActivity::class.java, intent).setup().get()
        waitLoaded(a)
        return a
    }

    private fun waitLoaded(a: MediaManagerActivity) =
        waitFor(what = "列表读完") { a.findViewById<View>(R.id.progress).visibility == View.GONE }

    private fun text(a: MediaManagerActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** 每一行：文件名 → 说明文字。 */
    private fun rows(a: MediaManagerActivity): Map<String, String> {
        val list = a.findViewById<ListView>(R.id.listMedia)
        return (0 until list.adapter.count).associate { i ->
            val v = list.adapter.getView(i, null, list)
            v.findViewById<TextView>(R.id.tvName).text.toString() to v.findViewById<TextView>(R.id.tvMeta).text.toString()
        }
    }

    private fun select(a: MediaManagerActivity, vararg names: String) {
        val list = a.findViewById<ListView>(R.id.listMedia)
        for (i in 0 until list.adapter.count) {
            val v = list.adapter.getView(i, null, list)
            if (v.findViewById<TextView>(R.id.tvName).text.toString() in names) list.performItemClick(v, i, i.toLong())
        }
    }

    /** 点按钮，确认弹出的对话框，等后台做完并重新读完列表。 */
    private fun clickAndConfirm(a: MediaManagerActivity, id: Int): String {
        a.findViewById<View>(id).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        ShadowToast.reset()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "操作完成") { ShadowToast.getTextOfLatestToast() != null }
        waitLoaded(a)
        return message
    }

    private fun switchMode(a: MediaManagerActivity) {
        a.findViewById<View>(R.id.btnMode).performClick()
        waitLoaded(a)
    }

    private fun trashed(name: String) = TestSite.file(".blogpad-trash/media").walk()
        .filter { it.isFile && it.path.endsWith("/$img/$name") }.toList()

    @Test
    fun manageMediaFromSettings() {
        val app = RuntimeEnvironment.getApplication()
        ConfigStore.save(app, TestSite.reset())
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.tvOpenMedia).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(MediaManagerActivity::class.java.name, intent.component!!.className)
        val a = open(intent)

        // 7 个文件共 99 字节；只有 orphan.png 没被引用（封面也算引用）
        assertEquals("共 7 个文件 · 99 B\n3 篇文章中，1 个文件没有任何引用 · 16 B", text(a, R.id.tvSummary))
        val rows = rows(a)
        assertEquals(7, rows.size)
        assertTrue(rows["shared.png"]!!, rows["shared.png"]!!.startsWith("upload/images · 16 B") && rows["shared.png"]!!.endsWith("被 2 篇文章引用"))
        for (one in listOf("hello-only.png", "draft-only.png", "a+b.png", "my doc.pdf", "draft-cover.png")) {
            assertTrue("$one: ${rows[one]}", rows[one]!!.endsWith("\n被 1 篇文章引用"))
        }
        assertTrue(rows["orphan.png"]!!.endsWith("\n未被任何文章引用"))

        // 移入回收站：警告说明其中 1 个仍被引用
        select(a, "shared.png", "orphan.png")
        assertEquals("移入回收站 (2)", text(a, R.id.btnPrimary))
        val warn = clickAndConfirm(a, R.id.btnPrimary)
        assertTrue(warn, warn.contains("其中 1 个文件仍被文章引用"))
        assertEquals("已移入回收站：2 个", ShadowToast.getTextOfLatestToast())
        assertFalse(TestSite.file("$img/shared.png").exists() || TestSite.file("$img/orphan.png").exists())
        val moved = trashed("shared.png").single()
        val batch = moved.path.substringAfter(".blogpad-trash/media/").substringBefore('/')
        assertTrue(batch, batch.matches(Regex("\\d{8}_\\d{6}")))
        assertEquals(TestSite.file(".blogpad-trash/media/$batch/$img/orphan.png"), trashed("orphan.png").single())
        assertTrue(text(a, R.id.tvSummary).startsWith("共 5 个文件 · 67 B"))

        // 回收站视图按批次列出
        switchMode(a)
        assertEquals("回收站里 2 个文件 · 32 B · 1 个批次", text(a, R.id.tvSummary))
        assertEquals("$img\n批次 $batch · 16 B", rows(a)["orphan.png"])

        select(a, "orphan.png")
        clickAndConfirm(a, R.id.btnPrimary)
        assertEquals("image:orphan.png", TestSite.file("$img/orphan.png").readText())
        assertEquals(listOf("shared.png"), rows(a).keys.toList())

        select(a, "shared.png")
        clickAndConfirm(a, R.id.btnDanger)
        assertEquals("已永久删除：1 个", ShadowToast.getTextOfLatestToast())
        assertTrue(trashed("shared.png").isEmpty())
        assertFalse(TestSite.file("$img/shared.png").exists())
        assertEquals("回收站里没有文件", text(a, R.id.tvSummary))
    }

    @Test
    fun restoreRefusesWholeGroupWhenPathTakenAndPurgeAllEmptiesTrash() {
        val cfg = TestSite.reset()
        ConfigStore.save(RuntimeEnvironment.getApplication(), cfg)
        val files = MediaLibrary.scan(cfg).files.filter { it.urlPath.endsWith("/hello-only.png") || it.urlPath.endsWith("/a+b.png") }
        assertTrue(TrashStore.moveMediaToTrash(cfg, files).isNotEmpty())
        TestSite.write("$img/hello-only.png", "new upload")

        val a = open()
        switchMode(a)
        a.findViewById<View>(R.id.btnSelectAll).performClick()
        assertEquals("还原 (2)", text(a, R.id.btnPrimary))
        a.findViewById<View>(R.id.btnPrimary).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "还原结果") { ShadowToast.getTextOfLatestToast()?.startsWith("原位置已被占用") == true }
        assertEquals("原位置已被占用，一个都没还原：\n$img/hello-only.png", ShadowToast.getTextOfLatestToast())
        assertFalse(TestSite.file("$img/a+b.png").exists())
        assertEquals("new upload", TestSite.file("$img/hello-only.png").readText())
        assertEquals(1, trashed("a+b.png").size)

        assertTrue(clickAndConfirm(a, R.id.btnPurgeAll).contains("全部 2 个文件"))
        assertEquals("回收站已清空", ShadowToast.getTextOfLatestToast())
        assertFalse(TestSite.file(".blogpad-trash/media").exists())
        assertEquals("回收站里没有文件", text(a, R.id.tvSummary))
    }

    @Test
    fun referenceCountingRules() {
        val cfg = TestSite.reset()
        // 子目录里的文章、%XX 编码且带 + 的文件名、查询串和锚点、句末标点
        TestSite.write("content/post/sub/more.md", "---\ntitle: \"更多\"\n---\n\n" +
            "<img src=\"/upload/images/%E4%B8%AD+%E6%96%87.png#x\"> 见 /upload/images/a+b.png. 还有 " +
            "(/upload/files/my%20doc.pdf?dl=1)\n")
        TestSite.write("$img/中+文.png", "x".repeat(1536))
        val scan = MediaLibrary.scan(cfg)
        fun refs(name: String) = scan.refPosts(scan.files.single { it.urlPath.endsWith("/$name") })
        assertEquals(listOf("draft-note", "sub/more"), refs("a+b.png"))
        assertEquals(listOf("draft-note", "sub/more"), refs("my doc.pdf"))
        assertEquals(listOf("sub/more"), refs("中+文.png"))
        assertEquals(listOf("draft-note", "hello-world"), refs("shared.png"))
        assertEquals(listOf("/upload/images/orphan.png"), scan.orphans.map { it.urlPath })
        assertEquals(4, scan.postCount)
        assertEquals("1.6 KB", MediaLibrary.formatSize(scan.totalBytes))
        assertEquals("3.0 MB", MediaLibrary.formatSize(3L * 1024 * 1024))
        assertEquals("2.00 GB", MediaLibrary.formatSize(2L * 1024 * 1024 * 1024))
    }

    @Test
    fun incompleteConfigSendsUserToSettings() {
        val app = RuntimeEnvironment.getApplication()
        ConfigStore.save(app, TestSite.config().copy(siteRoot = ""))
        val a = Robolectric.buildActivity(MediaManagerActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("还不能管理附件", shadowOf(dialog).title.toString())
        assertEquals("请先在设置里填写站点根目录", shadowOf(dialog).message.toString())
        assertFalse(a.findViewById<View>(R.id.btnMode).isEnabled)
        val go = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("去设置", go.text.toString())
        go.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }
}
