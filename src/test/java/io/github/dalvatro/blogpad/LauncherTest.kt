package io.github.dalvatro.blogpad

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun launcherStartsPostListAndAsksForServerWithoutConfig() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PostListActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(PostListActivity::class.java, Intent(launch)).setup().get()
        val empty = activity.findViewById<TextView>(R.id.tvEmpty).text.toString()
        assertTrue(empty, empty.startsWith("还没有配置服务器"))
        assertEquals("请先在设置里填写主机地址", activity.findViewById<TextView>(R.id.tvStatus).text.toString())
    }
}
