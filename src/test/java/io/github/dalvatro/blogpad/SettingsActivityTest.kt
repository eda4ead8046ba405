/*
 * Tests SettingsActivity's form against TestSite's SSH server: saving and validation, when a
 * stored host fingerprint is kept or dropped, the trust dialog, connection test messages, and
 * private key import. The extension helpers fill fields, read text and click by view id. runTest
 * clicks the test button and waits until the status leaves the connecting text. Trusting stores
 * the fingerprint in ConfigStore and triggers a retest, whose success status is the server's uname
 * output. The uname and ssh-keygen commands run on the test machine, so both must be installed.
 */
package io.github.dalvatro.blogpad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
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
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent? = null): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    private fun SettingsActivity.set(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SettingsActivity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    /** 点「测试连接」，等到状态不再是「正在连接…」。 */
    private fun SettingsActivity.runTest(): String {
        click(R.id.btnTest)
        // An empty status or the connecting text means the test is still running. Any other text
        // is the final result.
        waitFor(what = "测试结束") { text(R.id.tvTestStatus).let { it.isNotEmpty() && it != "正在连接…" } }
        return text(R.id.tvTestStatus)
    }

    private fun trustDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun gearOpensSettingsSavesFormAndTrustsNewHost() {
        val site = TestSite.config()
        val list = Robolectric.buildActivity(PostListActivity::class.java).setup().get()
        list.findViewById<android.view.View>(R.id.btnSettings).performClick()
        val started = shadowOf(list).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)

        val form = open(started)
        // The host is typed with surrounding spaces. The reload below shows it saved without them.
        form.set(R.id.etHost, " ${site.host} "); form.set(R.id.etPort, site.port.toString())
        form.set(R.id.etUser, site.user); form.set(R.id.etPrivateKey, site.privateKey)
        form.set(R.id.etSiteRoot, site.siteRoot); form.set(R.id.etSiteUrl, site.siteUrl)
        form.click(R.id.btnSave)
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        // A successful save shows a toast and finishes the activity.
        assertTrue(form.isFinishing)

        val again = open()
        assertEquals(site.host, again.text(R.id.etHost))
        assertEquals(site.port.toString(), again.text(R.id.etPort))
        assertEquals(site.siteRoot, again.text(R.id.etSiteRoot))
        // A newly entered host is saved with an empty fingerprint, so the first test asks for
        // trust.
        assertEquals("", ConfigStore.load(app).hostFingerprint)

        assertEquals("等待确认主机指纹", again.runTest())
        val dlg = trustDialog()
        assertTrue(dlg.isShowing)
        assertEquals(TestSite.fingerprint(), dlg.findViewById<TextView>(R.id.tvFingerprint).text.toString())
        // The dialog names the host as user@host:port.
        assertEquals("root@127.0.0.1:${site.port}", dlg.findViewById<TextView>(R.id.tvHost).text.toString())
        dlg.findViewById<TextView>(R.id.btnTrust).performClick()
        assertEquals(TestSite.fingerprint(), ConfigStore.load(app).hostFingerprint)

        // The server runs on this machine, so the expected status is the local kernel name and
        // release.
        val uname = ProcessBuilder("uname", "-sr").start().inputStream.readBytes().toString(Charsets.UTF_8).trim()
        waitFor(what = "信任后重测") { again.text(R.id.tvTestStatus) == uname }
        // The saved private key has surrounding whitespace trimmed.
        assertEquals(site.privateKey.trim(), ConfigStore.load(app).privateKey)
    }

    @Test
    fun saveRefusesIncompleteFormAndDropsFingerprintOnlyForNewHostOrPort() {
        val site = TestSite.config()
        val blank = open()
        // Checks run in this order: host first, then the private key, then the password once the
        // password option is chosen.
        blank.click(R.id.btnSave)
        assertEquals("请先在设置里填写主机地址", ShadowToast.getTextOfLatestToast())
        blank.set(R.id.etHost, site.host); blank.set(R.id.etUser, site.user); blank.set(R.id.etSiteRoot, site.siteRoot)
        blank.click(R.id.btnSave)
        assertEquals("请先在设置里填写私钥", ShadowToast.getTextOfLatestToast())
        blank.click(R.id.rbPassword)
        blank.click(R.id.btnSave)
        assertEquals("请先在设置里填写密码", ShadowToast.getTextOfLatestToast())
        assertFalse(blank.isFinishing)
        assertEquals("", ConfigStore.load(app).host)

        // 已信任的配置：只改用户名保留指纹，改端口或主机就清掉
        ConfigStore.save(app, site)
        // Changing only the user name keeps the fingerprint.
        open().apply { set(R.id.etUser, "admin"); click(R.id.btnSave) }
        assertEquals("admin" to site.hostFingerprint, ConfigStore.load(app).let { it.user to it.hostFingerprint })
        // Changing the port clears the fingerprint, and the site is saved again before changing
        // the host to check that case too.
        open().apply { set(R.id.etPort, "${site.port + 1}"); click(R.id.btnSave) }
        assertEquals("", ConfigStore.load(app).hostFingerprint)
        ConfigStore.save(app, site)
        open().apply { set(R.id.etHost, "localhost"); click(R.id.btnSave) }
        assertEquals("localhost" to "", ConfigStore.load(app).let { it.host to it.hostFingerprint })
    }

    @Test
    fun testConnectionCancelImportedWrongKeyAndUnreachableHostMessages() {
        val site = TestSite.config()
        ConfigStore.save(app, site.copy(hostFingerprint = ""))
        val s = open()
        s.runTest()
        // Cancelling trust leaves the fingerprint empty and shows a cancelled status.
        trustDialog().findViewById<TextView>(R.id.btnCancelTrust).performClick()
        assertEquals("已取消，未信任该主机", s.text(R.id.tvTestStatus))
        assertEquals("", ConfigStore.load(app).hostFingerprint)

        // 导入一把服务器不认的真私钥（带口令）：公钥文件被拒，私钥填进表单；口令错、认证失败各有提示
        val dir = Files.createTempDirectory("blogpad-key").toFile()
        val key = File(dir, "id_other")
        // Makes an RSA key with passphrase pw that the server does not accept. check fails the
        // test if ssh-keygen exits non-zero.
        check(ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-N", "pw", "-f", key.path).start().waitFor() == 0)
        ConfigStore.save(app, site)
        val k = open()
        // Each import must open the document picker. The file is returned as a file URI.
        fun import(f: File) {
            k.click(R.id.btnImportKey)
            val pick = shadowOf(k).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            shadowOf(k).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        import(File(dir, "id_other.pub"))
        assertEquals("这个文件不是 OpenSSH 私钥", ShadowToast.getTextOfLatestToast())
        // A rejected public key file leaves the form's key unchanged.
        assertEquals(site.privateKey, k.text(R.id.etPrivateKey))
        import(key)
        assertEquals("私钥已导入", ShadowToast.getTextOfLatestToast())
        assertEquals(key.readText(), k.text(R.id.etPrivateKey))
        k.set(R.id.etPassphrase, "wrong")
        // A wrong passphrase fails while reading the key, before authentication.
        assertEquals("私钥无法读取：确认私钥完整、口令正确", k.runTest())
        k.set(R.id.etPassphrase, "pw")
        // With the right passphrase the key reads, but the server refuses it, giving the
        // authentication message.
        assertEquals("认证失败：检查用户名、私钥（口令）或密码", k.runTest())

        // Binds a free port and closes it at once, so connecting there is normally refused.
        val closed = ServerSocket(0).use { it.localPort }
        k.set(R.id.etPort, closed.toString())
        assertEquals("连接被拒绝：检查主机地址和端口，确认 SSH 服务在运行", k.runTest())
        // Names under .invalid are reserved and never resolve, giving the name-resolution message.
        k.set(R.id.etHost, "no-such-host.invalid")
        assertEquals("无法解析主机名：检查地址是否写错", k.runTest())
    }
}
