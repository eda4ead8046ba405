/*
 * Checks the post trash screen end to end under Robolectric. Each test deletes posts through
 * PostRepository on a freshly reset TestSite, reaches the trash through the settings screen's
 * link, and works the list by row taps, long presses and dialog buttons. Rows are found by title,
 * not by a fixed position. Outcomes are checked in the UI (row text, toasts, adapter counts) and
 * on disk under the site and its .blogpad-trash folder. Loading, restoring and purging finish in
 * the background, so each step waits for the progress view to hide or the row count to change
 * before it asserts.
 */
package io.github.dalvatro.blogpad

import android.app.AlertDialog
import android.content.Intent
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
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PostTrashActivityTest {

    /**
     * Post folder relative to the site root. It builds the delete paths from config.siteRoot and
     * the paths inside each trash batch folder.
     */
    private val post = "content/post"

    /** 设置页 → 文章回收站，等列表读完。 */
    private fun openTrash(config: Config): PostTrashActivity {
        ConfigStore.save(RuntimeEnvironment.getApplication(), config)
        // The trash is opened through the real settings click, so the Intent it receives is the
        // one SettingsActivity builds.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.tvOpenPostTrash).performClick()
        val intent: Intent = shadowOf(settings).nextStartedActivity
        val trash = Robolectric.buildActivity(PostTrashActivity::class.java, intent).setup().get()
        // The progress view going GONE is the signal that the background list load has finished.
        waitFor(what = "列表") { trash.findViewById<View>(R.id.progress).visibility == View.GONE }
        return trash
    }

    private fun list(a: PostTrashActivity) = a.findViewById<ListView>(R.id.listPostTrash)

    /** 第 i 行的标题与说明。 */
    private fun row(a: PostTrashActivity, i: Int): Pair<String, String> {
        // A null convertView makes the adapter build a fresh row, so reading it does not depend on
        // which rows the ListView has laid out.
        val v = list(a).adapter.getView(i, null, list(a))
        return v.findViewById<TextView>(R.id.tvTitle).text.toString() to v.findViewById<TextView>(R.id.tvMeta).text.toString()
    }

    /**
     * first throws when no row has the title, which fails the test at the lookup.
     */
    private fun rowOf(a: PostTrashActivity, title: String) = (0 until list(a).adapter.count).first { row(a, it).first == title }

    private fun tap(a: PostTrashActivity, title: String) {
        val i = rowOf(a, title)
        // Goes through the list's item-click handling with no row view. In these tests a tap
        // toggles the row's tick used by the bottom buttons.
        list(a).performItemClick(null, i, i.toLong())
    }

    private fun longPress(a: PostTrashActivity, title: String) {
        val i = rowOf(a, title)
        // The long-click listener is called directly, because there is no laid-out row view to
        // press. The row index doubles as the id.
        list(a).onItemLongClickListener.onItemLongClick(list(a), null, i, i.toLong())
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Requires both a toast with the prefix and a hidden progress view, so the returned text is
     * read after the background work has settled.
     */
    private fun waitToast(a: PostTrashActivity, prefix: String): String {
        waitFor(what = prefix) {
            ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true &&
                a.findViewById<View>(R.id.progress).visibility == View.GONE
        }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * The batch name starts with a 15-character yyyyMMdd_HHmmss stamp. It is parsed and
     * reformatted in the same zone, so only the layout changes and the seconds are dropped,
     * matching the time shown in the row text.
     */
    private fun batchTime(batch: String) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }.format(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }.parse(batch.substring(0, 15))!!)

    @Test
    fun listRestoreOnlyRestoreAndBuildAndEmptyTrash() {
        val config = TestSite.reset()
        // Deleting moves hello-world.md into a trash batch. The returned value carries the batch
        // name and how many attachments went with the post.
        val hello = PostRepository.delete(config, "${config.siteRoot}/$post/hello-world.md")
        PostRepository.delete(config, "${config.siteRoot}/$post/third.md")
        PostRepository.delete(config, "${config.siteRoot}/$post/draft-note.md")
        assertEquals(1, hello.attachments)
        // Deleting a post also removes its built page, which the restore-and-build step later
        // brings back.
        assertFalse(TestSite.file("public/archives/third/index.html").exists())

        val a = openTrash(config)
        assertEquals(3, list(a).adapter.count)
        val helloFile = TestSite.file(".blogpad-trash/posts/${hello.batch}/$post/hello-world.md")
        val (title, meta) = row(a, rowOf(a, "Hello World"))
        assertEquals("Hello World", title)
        // Expected row text: batch time, file size in bytes and attachment count joined by " · ",
        // then a newline and the post's path relative to the site.
        assertEquals("${batchTime(hello.batch)} · ${helloFile.length()} B · 1 个附件\n$post/hello-world.md", meta)
        assertTrue(row(a, rowOf(a, "第三篇")).second.contains(" · 无附件\n"))

        // 勾选 → 还原 → 仅还原：文章和它带走的图回来，退回草稿
        tap(a, "Hello World")
        a.findViewById<View>(R.id.btnPrimary).performClick()
        // Of the restore dialog's buttons, NEUTRAL is "restore only", which puts the file back
        // without rebuilding.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals("已还原 1 篇，已退回草稿：线上仍是 404", waitToast(a, "已还原"))
        assertTrue(TestSite.file("$post/hello-world.md").readText().contains("\ndraft: true\n"))
        assertEquals("image:hello-only.png", TestSite.file("static/upload/images/hello-only.png").readText())
        // The attachment is moved out of the trash media folder, not copied.
        assertFalse(TestSite.file(".blogpad-trash/media/${hello.batch}/static/upload/images/hello-only.png").exists())
        waitFor(what = "刷新") { list(a).adapter.count == 2 }

        // 长按 → 还原并构建：文章重新上线
        longPress(a, "第三篇")
        // Item 1 of the long-press menu is restore-and-build. The post comes back with draft:
        // false and its page is rebuilt.
        shadowOf(dialog()).clickOnItem(1)
        assertEquals("已还原 1 篇，已重新构建", waitToast(a, "已还原"))
        assertTrue(TestSite.file("$post/third.md").readText().contains("\ndraft: false\n"))
        assertTrue(TestSite.file("public/archives/third/index.html").exists())
        waitFor(what = "刷新") { list(a).adapter.count == 1 }

        // 清空回收站
        a.findViewById<View>(R.id.btnPurgeAll).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("文章回收站已清空", waitToast(a, "文章回收站"))
        waitFor(what = "空列表") { list(a).adapter.count == 0 }
        assertFalse(TestSite.file(".blogpad-trash/posts").exists())
        // Emptying the trash removes draft-note for good. It is not put back in the content
        // folder.
        assertFalse(TestSite.file("$post/draft-note.md").exists())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun takenPathRefusesWholeGroupAndPurgeRemovesOnlySelected() {
        val config = TestSite.reset()
        val hello = PostRepository.delete(config, "${config.siteRoot}/$post/hello-world.md")
        val third = PostRepository.delete(config, "${config.siteRoot}/$post/third.md")
        // Occupies the path of hello-world's trashed attachment, so restoring that group hits a
        // name clash.
        TestSite.write("static/upload/images/hello-only.png", "新的同名图")

        val a = openTrash(config)
        a.findViewById<View>(R.id.btnSelectAll).performClick()
        a.findViewById<View>(R.id.btnPrimary).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The conflict dialog appears in the background flow, so the test waits for its title
        // before it reads the message.
        waitFor(what = "冲突") { shadowOf(dialog()).title == "原位置已经有同名文件" }
        val msg = shadowOf(dialog()).message.toString()
        // The message ends with a blank line followed by the clashing relative path.
        assertTrue(msg, msg.endsWith("\n\nstatic/upload/images/hello-only.png"))
        // 整组不动：第三篇也没回来，占位的文件没被覆盖
        assertFalse(TestSite.file("$post/third.md").exists())
        assertFalse(TestSite.file("$post/hello-world.md").exists())
        assertEquals("新的同名图", TestSite.file("static/upload/images/hello-only.png").readText())
        // A clash in one post stops the whole selection. Neither post is restored and both stay
        // listed.
        assertEquals(2, list(a).adapter.count)

        // 只留 Hello World 勾选，彻底删除
        tap(a, "第三篇")
        a.findViewById<View>(R.id.btnDanger).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("已彻底删除 1 篇", waitToast(a, "已彻底删除"))
        waitFor(what = "刷新") { list(a).adapter.count == 1 }
        assertEquals("第三篇", row(a, 0).first)
        assertFalse(TestSite.file(".blogpad-trash/posts/${hello.batch}/$post/hello-world.md").exists())
        assertFalse(TestSite.file(".blogpad-trash/media/${hello.batch}").exists())
        // Purging one batch removes both its post and its media folder, while the other batch is
        // left untouched.
        assertTrue(TestSite.file(".blogpad-trash/posts/${third.batch}/$post/third.md").exists())
    }
}
