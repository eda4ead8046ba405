/*
 * Settings screen that loads the stored Config into a form, lets the user edit SSH, site and media
 * fields, and writes a new Config back. Saving, testing and opening the media manager each rebuild
 * a Config from the current form through collectConfig rather than editing the loaded one. Only
 * hostFingerprint is carried over from the field config, and it is cleared when host or port
 * changed. Connection tests run on a background thread and post results to a main-thread handler
 * that drops them once the activity is finishing or destroyed. An unknown host fingerprint opens a
 * trust dialog that saves it and reruns the test.
 */
package io.github.dalvatro.blogpad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

/**
 * 设置页：SSH 连接、Hugo、媒体。
 * 「保存」落盘 config，「测试连接」用当前表单值试连。
 * 媒体管理器 / 文章回收站也从这里进。
 */
class SettingsActivity : Activity() {

    private lateinit var etHost: EditText
    private lateinit var etPort: EditText
    private lateinit var etUser: EditText

    /**
     * rbKey and rbPassword act as a radio pair through their isSelected state; collectConfig
     * derives authType from rbPassword alone.
     */
    private lateinit var rbKey: TextView
    private lateinit var rbPassword: TextView
    private lateinit var groupKey: LinearLayout
    private lateinit var groupPassword: LinearLayout

    private lateinit var etPrivateKey: EditText
    private lateinit var etPassphrase: EditText
    private lateinit var etPassword: EditText

    private lateinit var etSiteRoot: EditText
    private lateinit var etPostDir: EditText
    private lateinit var etBuildCmd: EditText

    private lateinit var etSiteUrl: EditText
    private lateinit var etLinkTemplate: EditText

    private lateinit var etMediaRoot: EditText
    private lateinit var cbMediaGrouping: CheckBox
    private lateinit var etMediaSubdirs: EditText

    private lateinit var btnTest: Button
    private lateinit var tvTestStatus: TextView

    /**
     * Last loaded or saved Config. Its host and port decide whether a new fingerprint must be
     * cleared, and its hostFingerprint is the only value collectConfig copies instead of reading
     * from the form.
     */
    private var config: Config = Config()

    /**
     * A single thread runs tests one at a time in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Posted Runnables pass through dispatchMessage, so returning early here keeps late test
     * results from touching views of a finished activity.
     */
    private val mainHandler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            if (isFinishing || isDestroyed) return
            super.dispatchMessage(msg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        etHost = findViewById(R.id.etHost); etPort = findViewById(R.id.etPort); etUser = findViewById(R.id.etUser)

        rbKey = findViewById(R.id.rbKey); rbPassword = findViewById(R.id.rbPassword)
        groupKey = findViewById(R.id.groupKey); groupPassword = findViewById(R.id.groupPassword)
        etPrivateKey = findViewById(R.id.etPrivateKey); etPassphrase = findViewById(R.id.etPassphrase)
        etPassword = findViewById(R.id.etPassword)

        etSiteRoot = findViewById(R.id.etSiteRoot)
        etPostDir = findViewById(R.id.etPostDir)
        etBuildCmd = findViewById(R.id.etBuildCmd)

        etSiteUrl = findViewById(R.id.etSiteUrl)
        etLinkTemplate = findViewById(R.id.etLinkTemplate)

        etMediaRoot = findViewById(R.id.etMediaRoot)
        cbMediaGrouping = findViewById(R.id.cbMediaGrouping)
        etMediaSubdirs = findViewById(R.id.etMediaSubdirs)

        btnTest = findViewById(R.id.btnTest); tvTestStatus = findViewById(R.id.tvTestStatus)

        config = ConfigStore.load(this)
        bindConfig(config)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnSave).setOnClickListener { saveAndFinish() }

        findViewById<Button>(R.id.btnImportKey).setOnClickListener { pickKeyFile() }
        findViewById<Button>(R.id.btnClearKey).setOnClickListener { etPrivateKey.setText("") }

        btnTest.setOnClickListener { runTest() }

        findViewById<View>(R.id.tvOpenMedia).setOnClickListener { openMediaManager() }
        findViewById<View>(R.id.tvOpenPostTrash).setOnClickListener { openPostTrash() }

        rbKey.setOnClickListener { selectAuth(true) }
        rbPassword.setOnClickListener { selectAuth(false) }
        applyAuthMode()
    }

    /**
     * shutdownNow interrupts a running test; anything it still posts is discarded by mainHandler.
     */
    override fun onDestroy() { super.onDestroy(); worker.shutdownNow() }

    // ── 表单 ⇄ config ───────────────────────────

    private fun bindConfig(c: Config) {
        etHost.setText(c.host); etPort.setText(c.port.toString()); etUser.setText(c.user)
        // Any authType other than "password", including an empty one, selects key mode.
        selectAuth(c.authType != "password")
        etPrivateKey.setText(c.privateKey); etPassphrase.setText(c.passphrase); etPassword.setText(c.password)
        etSiteRoot.setText(c.siteRoot); etPostDir.setText(c.postDir); etBuildCmd.setText(c.buildCmd)
        etSiteUrl.setText(c.siteUrl); etLinkTemplate.setText(c.linkTemplate)
        etMediaRoot.setText(c.mediaRoot)
        cbMediaGrouping.isChecked = c.mediaGrouping
        etMediaSubdirs.setText(c.mediaSubdirs)
        syncMediaInputs()
        cbMediaGrouping.setOnCheckedChangeListener { _, _ -> syncMediaInputs() }
    }

    private fun syncMediaInputs() {
        val checked = cbMediaGrouping.isChecked
        etMediaSubdirs.isEnabled = checked
        // A disabled subdirectory field is dimmed to 40% opacity.
        etMediaSubdirs.alpha = if (checked) 1f else 0.4f
    }

    /**
     * Passphrase and password are not trimmed, so surrounding spaces stay part of the secret. A
     * blank or non-numeric port falls back to 22, for example "abc" gives 22, while any parsed
     * number such as 0 is kept. Blank postDir, buildCmd, mediaRoot and mediaSubdirs fall back to
     * their defaults.
     */
    private fun collectConfig(): Config = Config(
        host = etHost.text.toString().trim(),
        port = etPort.text.toString().trim().toIntOrNull() ?: 22,
        user = etUser.text.toString().trim(),
        authType = if (rbPassword.isSelected) "password" else "key",
        privateKey = etPrivateKey.text.toString().trim(),
        passphrase = etPassphrase.text.toString(),
        password = etPassword.text.toString(),
        siteRoot = etSiteRoot.text.toString().trim(),
        postDir = etPostDir.text.toString().trim().ifEmpty { "content/post" },
        buildCmd = etBuildCmd.text.toString().trim().ifEmpty { Config.DEFAULT_BUILD_CMD },
        siteUrl = etSiteUrl.text.toString().trim(),
        linkTemplate = etLinkTemplate.text.toString().trim(),
        hostFingerprint = config.hostFingerprint,
        mediaRoot = etMediaRoot.text.toString().trim().ifEmpty { Config.DEFAULT_MEDIA_ROOT },
        mediaGrouping = cbMediaGrouping.isChecked,
        mediaSubdirs = etMediaSubdirs.text.toString().trim().ifEmpty { Config.DEFAULT_MEDIA_SUBDIRS },
    )

    // ── 保存 ───────────────────────────────────

    private fun saveAndFinish() {
        val newCfg = collectConfig()
        // Checks run in the order connection, site, media; the first non-null message is shown and
        // nothing is saved.
        newCfg.connectionReady()?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show(); return }
        newCfg.siteReady()?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show(); return }
        newCfg.mediaReady()?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            etMediaRoot.requestFocus()
            return
        }
        // When host or port differ from the stored values, for example port 22 changed to 2222,
        // the old fingerprint is dropped so it is not kept for a different endpoint.
        if (newCfg.host != config.host || newCfg.port != config.port) newCfg.hostFingerprint = ""
        ConfigStore.save(this, newCfg)
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
        finish()
    }

    // ── 媒体 / 文章管理（直接读取当前表单值，未保存也能进）────

    private fun openMediaManager() {
        val cfg = collectConfig()
        // The elvis chain yields the first error among the three checks, or null when all pass.
        val err = cfg.connectionReady() ?: cfg.siteReady() ?: cfg.mediaReady()
        if (err != null) { Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return }
        // The form is saved before the media manager starts, and config is updated so later
        // comparisons in this screen use the saved host and port.
        if (cfg.host != config.host || cfg.port != config.port) cfg.hostFingerprint = ""
        ConfigStore.save(this, cfg)
        config = cfg
        startActivity(Intent(this, MediaManagerActivity::class.java))
    }

    private fun openPostTrash() {
        // Unlike the media manager, the trash opens without validating or saving the form.
        startActivity(Intent(this, PostTrashActivity::class.java))
    }

    // ── 认证方式 ────────────────────────────────

    private fun selectAuth(useKey: Boolean) {
        // The two options are always set opposite to each other.
        rbKey.isSelected = useKey
        rbPassword.isSelected = !useKey
        applyAuthMode()
    }

    private fun applyAuthMode() {
        val key = rbKey.isSelected
        groupKey.visibility = if (key) View.VISIBLE else View.GONE
        groupPassword.visibility = if (key) View.GONE else View.VISIBLE
    }

    // ── 导入密钥 ────────────────────────────────

    private fun pickKeyFile() {
        // Any MIME type is allowed; the content itself is checked in onActivityResult.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        // Catches the case where no app can handle the picker intent.
        try { startActivityForResult(intent, REQ_PICK_KEY) }
        catch (e: Exception) { Toast.makeText(this, "无法打开文件选择器", Toast.LENGTH_SHORT).show() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other requests, and cancelled picks, are ignored.
        if (requestCode != REQ_PICK_KEY || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        try {
            // The whole file is read as UTF-8; a null stream becomes an empty string and so fails
            // the check below.
            val text = contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // Acceptance is only a substring test for the marker text, not a parse of the key.
            if (text.contains("PRIVATE KEY")) { etPrivateKey.setText(text); Toast.makeText(this, "私钥已导入", Toast.LENGTH_SHORT).show() }
            else Toast.makeText(this, "这个文件不是 OpenSSH 私钥", Toast.LENGTH_LONG).show()
        } catch (e: Exception) { Toast.makeText(this, "读取失败：${e.message}", Toast.LENGTH_LONG).show() }
    }

    // ── 测试连接 ────────────────────────────────

    private fun runTest() {
        // Tests the unsaved form values, so nothing is written unless a fingerprint is trusted.
        val test = collectConfig()
        test.connectionReady()?.let {
            // A validation failure is shown in the danger colour and no background work starts.
            tvTestStatus.setTextColor(getColor(R.color.danger)); tvTestStatus.text = it; return
        }
        // The button stays disabled until the result is posted, so tests cannot overlap from
        // repeated taps.
        btnTest.isEnabled = false; btnTest.text = "正在连接…"
        tvTestStatus.setTextColor(getColor(R.color.text_secondary))
        tvTestStatus.text = "正在连接…"
        worker.execute {
            // The result destructures into success, message and a fingerprint awaiting
            // confirmation; when that fingerprint is non-null it takes precedence over success.
            val (ok, msg, needConfirmFp) = SshPublisher.test(test)
            mainHandler.post {
                btnTest.isEnabled = true; btnTest.text = "测试连接"
                when {
                    needConfirmFp != null -> askTrust(test, needConfirmFp)
                    ok -> { tvTestStatus.setTextColor(getColor(R.color.success)); tvTestStatus.text = msg }
                    else -> { tvTestStatus.setTextColor(getColor(R.color.danger)); tvTestStatus.text = msg }
                }
            }
        }
    }

    /**
     * target supplies only the user@host:port text; trusting saves a freshly collected form
     * instead.
     */
    private fun askTrust(target: Config, fingerprint: String) {
        tvTestStatus.setTextColor(getColor(R.color.text_secondary))
        tvTestStatus.text = "等待确认主机指纹"
        val dlgView = layoutInflater.inflate(R.layout.dialog_confirm_host, null)
        dlgView.findViewById<TextView>(R.id.tvHost).text = "${target.user}@${target.host}:${target.port}"
        dlgView.findViewById<TextView>(R.id.tvFingerprint).text = fingerprint

        val dlg = AlertDialog.Builder(this).setView(dlgView).create()
        dlgView.findViewById<TextView>(R.id.btnTrust).setOnClickListener {
            dlg.dismiss()
            // config is updated before runTest because collectConfig copies hostFingerprint from
            // config; without it the retried test would carry the old fingerprint.
            val saved = collectConfig().also { it.hostFingerprint = fingerprint }
            config = saved; ConfigStore.save(this, saved)
            Toast.makeText(this, "已信任，正在重新连接…", Toast.LENGTH_SHORT).show()
            // Retries with the trusted fingerprint now in the collected Config.
            runTest()
        }
        dlgView.findViewById<TextView>(R.id.btnCancelTrust).setOnClickListener {
            dlg.dismiss(); tvTestStatus.setTextColor(getColor(R.color.danger))
            tvTestStatus.text = "已取消，未信任该主机"
        }
        dlg.show()
        dlg.window?.let { w ->
            w.setBackgroundDrawableResource(R.drawable.bg_dialog)
            // The dialog spans 88% of the screen width, for example 1080 px gives 950 px, with
            // height wrapping its content.
            w.setLayout((resources.displayMetrics.widthPixels * 0.88f).toInt(),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Request code that onActivityResult matches to recognise the key-file pick.
     */
    companion object { private const val REQ_PICK_KEY = 1001 }
}
