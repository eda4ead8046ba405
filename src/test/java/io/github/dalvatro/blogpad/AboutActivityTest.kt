package io.github.dalvatro.blogpad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ReleasesStub
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    private val stub = ReleasesStub(port = 443)

    @Before fun startStub() { stub.start() }
    @After fun stopStub() { stub.stop() }

    /** 像用户那样：启动列表，点标题进关于页。 */
    private fun openAboutFromList(): AboutActivity {
        val list = Robolectric.buildActivity(PostListActivity::class.java).setup().get()
        list.findViewById<View>(R.id.tvTitle).performClick()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(AboutActivity::class.java, next).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** 点「检查更新」并等到结果出来（同一个单线程执行器，之前排着的自动检查也已跑完）。 */
    private fun AboutActivity.check(): String {
        val btn = findViewById<Button>(R.id.btnCheckUpdate)
        btn.performClick()
        waitFor(what = "检查更新") { btn.isEnabled }
        return text(R.id.tvUpdateStatus)
    }

    private fun opened(a: Activity): String {
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        return i.dataString!!
    }

    @Test
    fun listToastsNewVersionAndAboutShowsLinksAndDownload() {
        val apk = "APK-1.7-bytes".toByteArray()
        stub.publish("1.6")
        stub.publish("1.7", apk)

        val about = openAboutFromList()
        waitFor(what = "自动检查提示") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("检测到新版本 1.7，请到关于页更新", ShadowToast.getTextOfLatestToast())

        assertEquals("v1.6", about.text(R.id.tvVersion))
        about.findViewById<View>(R.id.rowBlog).performClick()
        assertEquals(UpdateChecker.BLOG_URL, opened(about))
        about.findViewById<View>(R.id.rowRepo).performClick()
        assertEquals(UpdateChecker.REPO_URL, opened(about))
        about.findViewById<View>(R.id.rowIssues).performClick()
        assertEquals(UpdateChecker.ISSUES_URL, opened(about))

        assertEquals("发现新版本 1.7，当前 v1.6", about.check())
        val dl = about.findViewById<Button>(R.id.btnDownload)
        assertEquals(View.VISIBLE, dl.visibility)
        assertEquals("下载 1.7", dl.text.toString())
        dl.performClick()
        val link = opened(about)
        assertEquals(UpdateChecker.downloadUrl("1.7"), link)
        // 发布页真的按这个地址给出那个 APK
        assertArrayEquals(apk, URL(link).readBytes())
    }

    @Test
    fun checkShowsUpToDateNoReleaseAndErrorAndHidesStaleDownload() {
        val about = openAboutFromList()
        val dl = about.findViewById<Button>(R.id.btnDownload)
        listOf(
            { stub.clear(); stub.publish("1.6") } to "已是最新版本（v1.6）",
            { stub.clear() } to "仓库还没有发布版本",
            { stub.stop() } to "检查失败，确认网络后重试",
        ).forEach { (change, status) ->
            stub.publish("1.7")
            assertEquals("发现新版本 1.7，当前 v1.6", about.check())
            assertEquals(View.VISIBLE, dl.visibility)
            change()
            assertEquals(status, about.check())
            // 之前那个下载链接不能再留着
            assertEquals(View.GONE, dl.visibility)
            dl.performClick()
            assertNull(shadowOf(about).nextStartedActivity)
        }
    }

    @Test
    fun autoCheckAsksOnceADayAndPromptsAVersionOnce() {
        stub.publish("1.7")
        openAboutFromList().check()
        assertEquals("检测到新版本 1.7，请到关于页更新", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())

        // 同一天再启动列表：不再询问，1.8 也不提示
        stub.publish("1.8")
        assertEquals("发现新版本 1.8，当前 v1.6", openAboutFromList().check())
        assertEquals(1, ShadowToast.shownToastCount())

        // 过了一天：再问，但已提示过的版本不再提示；新的版本提示一次
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        stub.clear(); stub.publish("1.7")
        prefs.edit().putLong("update_last_check", 0L).apply()
        openAboutFromList().check()
        assertTrue(prefs.getLong("update_last_check", 0L) > 0L)
        assertEquals(1, ShadowToast.shownToastCount())
        stub.publish("1.8")
        prefs.edit().putLong("update_last_check", 0L).apply()
        openAboutFromList().check()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("检测到新版本 1.8，请到关于页更新", ShadowToast.getTextOfLatestToast())
    }
}
