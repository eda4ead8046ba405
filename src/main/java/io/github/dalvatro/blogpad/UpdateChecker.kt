/*
 * Finds the newest release by requesting the repository's latest-release URL without following
 * redirects, then reading the version tag from the Location header. check runs that request on a
 * single background thread and posts the Result to the main thread. autoCheck does the same at
 * most once per day and calls onNewVersion only for a version that is newer than the installed one
 * and has not been prompted before. Both the last-check time and the prompted version are kept in
 * SharedPreferences.
 */
package io.github.dalvatro.blogpad

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * APP 自更新检查：从 releases 页拿最新版本号，和当前版本比较。
 *
 * 读 `/releases/latest` 的 302 `Location` 取版本号。匿名、免令牌。
 *
 * 自动检查 ≤1 天一次，发现新版提示一次；也可手动检查。
 */
object UpdateChecker {

    const val REPO_URL = "https://code.example/writer/blogpad"
    const val BLOG_URL = "https://blog.example"
    /** 反馈：issue 页。 */
    const val ISSUES_URL = "$REPO_URL/issues"
    private const val LATEST_URL = "$REPO_URL/releases/latest"

    private const val PREFS = "app_prefs"
    private const val KEY_LAST_CHECK = "update_last_check"
    private const val KEY_PROMPTED = "update_prompted_version"
    /**
     * This is 86,400,000 ms.
     */
    private const val ONE_DAY_MS = 24 * 60 * 60 * 1000L

    /** 检查结果。 */
    sealed class Result {
        object NoRelease : Result()          // 仓库还没发过 release
        object Error : Result()              // 网络/解析失败
        data class Found(val version: String) : Result()   // 最新版本号（tag 名）
    }

    /**
     * A single worker runs the blocking network requests off the main thread, one at a time and in
     * submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Callbacks and the autoCheck preference writes are posted here, so they run on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 当前 APP 版本号（versionName）；取不到时为空串。 */
    fun currentVersion(ctx: Context): String =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (_: Throwable) { null } ?: ""

    /** 手动检查，结果回调主线程。 */
    fun check(callback: (Result) -> Unit) {
        executor.execute {
            val r = fetchLatest()
            main.post { callback(r) }
        }
    }

    /**
     * 自动检查：≤1 天一次；发现新版就回调一次（同一个版本只提示一次）。
     * 失败时静默。
     */
    fun autoCheck(ctx: Context, onNewVersion: (String) -> Unit) {
        // 用 application context 取 SharedPreferences 和 PackageManager。
        val app = ctx.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST_CHECK, 0L)
        // With a last value of 0 (never checked), the difference is large, so the first run always
        // fetches.
        if (System.currentTimeMillis() - last < ONE_DAY_MS) return
        executor.execute {
            val r = fetchLatest()
            main.post {
                // 不论结果如何都记「今天已查」。
                prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
                if (r is Result.Found) {
                    val cur = currentVersion(app)
                    // With cur "1.0.33" and "1.0.34" found, isNewer is true; with cur "", any
                    // nonzero segment counts as newer.
                    if (isNewer(r.version, cur) &&
                        r.version != prefs.getString(KEY_PROMPTED, null)) {
                        // The prompted version is recorded before the callback, so later checks
                        // stay silent for this same version.
                        prefs.edit().putString(KEY_PROMPTED, r.version).apply()
                        onNewVersion(r.version)
                    }
                }
            }
        }
    }

    /** latest 是否比 current 新。按数字段逐位比（1.0.34 vs 1.0.33 → 新）。 */
    fun isNewer(latest: String, current: String): Boolean = compare(latest, current) > 0

    /**
     * APK 下载地址：`.../releases/download/<tag>/blogpad-<tag>.apk`。
     */
    fun downloadUrl(version: String): String {
        return "$REPO_URL/releases/download/$version/blogpad-$version.apk"
    }

    /** 不跟随重定向，只读 302 的 Location。 */
    private fun fetchLatest(): Result {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(LATEST_URL).openConnection() as HttpURLConnection).apply {
                // The 302 response itself must be inspected, because its Location header carries
                // the tag.
                instanceFollowRedirects = false
                connectTimeout = 8000; readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Accept", "text/html")
            }
            val code = conn.responseCode
            when {
                // A 404 from the latest-release URL is taken to mean no release exists.
                code == 404 -> Result.NoRelease
                code in 300..399 -> {
                    val loc = conn.getHeaderField("Location").orEmpty()   // .../releases/tag/1.0.34
                    // ".../releases/tag/v1.0.34" gives "v1.0.34", and a Location without that
                    // marker gives "", which maps to NoRelease.
                    val tag = loc.substringAfterLast("/releases/tag/", "")
                    if (tag.isBlank()) Result.NoRelease
                    else Result.Found(URLDecoder.decode(tag, "UTF-8"))
                }
                else -> Result.Error
            }
        } catch (_: Exception) {
            Result.Error
        } finally {
            // This runs on every path, including timeouts and parse failures.
            conn?.disconnect()
        }
    }

    /** 数字段比较，返回 a 相对 b 的大小。非数字按 0。 */
    private fun compare(a: String, b: String): Int {
        // Every character except digits and dots is removed, so "v1.0.34" becomes [1,0,34]; empty
        // segments are dropped and segments too large for Int become 0.
        val pa = a.replace(Regex("[^0-9.]"), "").split(".").filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
        val pb = b.replace(Regex("[^0-9.]"), "").split(".").filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "1.0" equals "1.0.0" and "1.1" beats "1.0.9".
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return if (x > y) 1 else -1
        }
        return 0
    }
}
