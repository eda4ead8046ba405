/*
 * Shows the app version, three link rows and an update check. Every link row and the download
 * button go through openUrl, which starts a view intent and shows a toast if that fails. The check
 * button is disabled while UpdateChecker.check runs; its callback re-enables it and compares the
 * returned version with the installed one. Only a strictly newer version is stored in newVersion,
 * and the download button reads that field.
 */
package io.github.dalvatro.blogpad

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

/**
 * 关于页：版本号、博客/仓库链接、更新检查。
 */
class AboutActivity : Activity() {

    private lateinit var tvUpdateStatus: TextView
    private lateinit var btnCheckUpdate: Button
    private lateinit var btnDownload: Button

    /** 最近一次检查到的新版本（可下载时存放）。 */
    private var newVersion: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<TextView>(R.id.tvVersion).text =
            "v${UpdateChecker.currentVersion(this)}"

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<View>(R.id.rowBlog).setOnClickListener {
            openUrl(UpdateChecker.BLOG_URL)
        }
        findViewById<View>(R.id.rowRepo).setOnClickListener {
            openUrl(UpdateChecker.REPO_URL)
        }
        findViewById<View>(R.id.rowIssues).setOnClickListener {
            openUrl(UpdateChecker.ISSUES_URL)
        }

        // These lateinit views must be bound before the listeners below run, because checkUpdate
        // and setStatus use them.
        tvUpdateStatus = findViewById(R.id.tvUpdateStatus)
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate)
        btnDownload = findViewById(R.id.btnDownload)

        btnCheckUpdate.setOnClickListener { checkUpdate() }
        btnDownload.setOnClickListener {
            // Taps do nothing when no newer version is recorded, for example after an Error result
            // has cleared it.
            val v = newVersion ?: return@setOnClickListener
            openUrl(UpdateChecker.downloadUrl(v))
        }
    }

    private fun checkUpdate() {
        // A disabled button gets no clicks, so a second check cannot start until the callback
        // re-enables it.
        btnCheckUpdate.isEnabled = false
        btnCheckUpdate.text = "正在检查…"
        setStatus("正在读取 GitHub Releases…", R.color.text_secondary)

        UpdateChecker.check { result ->
            btnCheckUpdate.isEnabled = true
            btnCheckUpdate.text = "检查更新"
            val current = UpdateChecker.currentVersion(this)
            when (result) {
                is UpdateChecker.Result.Found ->
                    if (UpdateChecker.isNewer(result.version, current)) {
                        // The version is kept so that the download button opens the URL for
                        // exactly this release.
                        newVersion = result.version
                        setStatus(
                            "发现新版本 ${result.version}，当前 v$current",
                            R.color.brand
                        )
                        btnDownload.text = "下载 ${result.version}"
                        btnDownload.visibility = View.VISIBLE
                    } else {
                        // Every branch that is not newer clears the field, so a version from an
                        // earlier check cannot still be downloaded.
                        newVersion = null
                        setStatus("已是最新版本（v$current）", R.color.success)
                        btnDownload.visibility = View.GONE
                    }

                UpdateChecker.Result.NoRelease -> {
                    newVersion = null
                    setStatus("仓库还没有发布版本", R.color.text_secondary)
                    btnDownload.visibility = View.GONE
                }

                UpdateChecker.Result.Error -> {
                    newVersion = null
                    setStatus("检查失败，确认网络后重试", R.color.danger)
                    btnDownload.visibility = View.GONE
                }
            }
        }
    }

    private fun setStatus(text: String, colorRes: Int) {
        tvUpdateStatus.text = text
        tvUpdateStatus.setTextColor(getColor(colorRes))
    }

    /** 用系统浏览器打开外链。没有可用浏览器时 toast 提示而非崩溃。 */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "没有可用的浏览器", Toast.LENGTH_SHORT).show()
        }
    }
}
