/*
 * Holds the SSH connection and site publishing settings, turns them to and from org.json objects,
 * and checks whether they are complete. The media helpers derive the remote storage directory and
 * the Markdown URL path from mediaRoot, mediaGrouping and mediaSubdirs. mediaReady validates that
 * same layout, but mediaDir, mediaUrlRoot and mediaUrlDir do not call it. fromJson runs the stored
 * build command through normalizeBuildCmd, so a blank or legacy command is replaced on load.
 */
package io.github.dalvatro.blogpad

import org.json.JSONObject

/**
 * 发布配置：连接设置 + 站点参数。
 */
data class Config(
    // SSH 连接
    var host: String = "",
    var port: Int = 22,
    var user: String = "",
    var authType: String = "key", // key | password
    var privateKey: String = "",  // 私钥文本
    var passphrase: String = "",
    var password: String = "",
    // 站点参数
    var siteRoot: String = "",        // 远端站点根目录
    var postDir: String = "content/post",
    var buildCmd: String = DEFAULT_BUILD_CMD,
    var siteUrl: String = "",         // 站点根地址（缺省 DEFAULT_SITE_URL）
    var linkTemplate: String = "",    // 预览链接模板
    var hostFingerprint: String = "", // 主机指纹
    // 附件
    var mediaRoot: String = DEFAULT_MEDIA_ROOT, // 附件库根目录，相对站点根
    var mediaGrouping: Boolean = true,          // 是否按分类（图片/视频/音频/封面）归档到子目录
    var mediaSubdirs: String = DEFAULT_MEDIA_SUBDIRS, // 五个分类的子目录名，逗号分隔，依次：图片,视频,音频,封面,其他
) {
    /**
     * 给定分类的子目录名（不做合法性校验；布局校验放在 mediaReady）。
     * mediaSubdirs 用逗号分隔；缺的分类用 fallbackName。
     */
    fun mediaSubdir(kind: MediaKind): String {
        // Blank entries are dropped before indexing, so "images,,videos" puts videos at position
        // 1. A list that is too short, such as "a,b" asked for index 3, falls back to
        // kind.fallbackName.
        val tokens = mediaSubdirs.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return tokens.getOrNull(kind.index) ?: kind.fallbackName
    }

    /* 远端落盘目录（POSIX，相对站点根）：mediaRoot 默认 static/upload；开分类则再拼子目录。 */
    fun mediaDir(kind: MediaKind): String {
        // Outer whitespace and slashes are stripped, so " /static/upload/ " becomes
        // "static/upload". A root that is blank after trimming uses DEFAULT_MEDIA_ROOT.
        val base = mediaRoot.trim().trim('/').ifEmpty { DEFAULT_MEDIA_ROOT }
        return if (mediaGrouping) "$base/${mediaSubdir(kind)}" else base
    }
    /* Markdown 引用用的根路径（以 / 开头，相对站点根）：static/upload → /upload，static → "" */
    fun mediaUrlRoot(): String {
        val base = mediaRoot.trim().trim('/').ifEmpty { DEFAULT_MEDIA_ROOT }
        // For roots that mediaReady accepts, "static/upload" loses its prefix to give "/upload",
        // then is trimmed to "upload" and returned as "/upload". A plain "static" gives "".
        val urlPath = if (base == "static") "" else base.removePrefix("static").trim('/')
        return if (urlPath.isEmpty()) "" else "/$urlPath"
    }
    /* Markdown 引用某分类文件时用的 URL 路径：由 mediaDir 去掉 static 前缀得到；
       落盘目录就是 static 时为 ""。 */
    fun mediaUrlDir(kind: MediaKind): String {
        val base = mediaDir(kind)
        // With grouping on, "static/upload/images" becomes "/upload/images". With root "static"
        // and grouping on it becomes "/images". With root "static" and grouping off it is "".
        val urlPath = if (base == "static") "" else base.removePrefix("static").trim('/')
        return if (urlPath.isEmpty()) "" else "/$urlPath"
    }
    /* 附件库目录合法性校验；返回 null 表合法，否则返回错误说明。
       必须落在 static/ 下（Hugo 只复制 static 树），不能穿出站点根，
       开分类时还要有至少四个子目录名。 */
    fun mediaReady(): String? {
        val root = mediaRoot.trim()
        if (root.isEmpty()) return "请先在设置里填写附件库目录"
        if (root.startsWith("/")) return "附件库目录要写相对站点根的路径，不能以 / 开头"
        // Checks whole path segments, so "static/../x" is rejected while "static/..x" passes.
        if (root.split('/').any { it == ".." }) return "附件库目录不能包含 ..，不允许跳出站点根目录"
        // Runs before the static/ check so an assets/ root gets this more specific message.
        if (root == "assets" || root.startsWith("assets/"))
            return "assets/ 不是公开路径，放进去的附件会被构建丢弃（Markdown 引用 404）。请改用 static/ 下的目录"
        if (root != "static" && !root.startsWith("static/"))
            return "附件库必须位于 static/ 下，否则 Hugo 不会复制到站点根"
        // 布局校验：开分类时至少 4 个非空子目录名；第 5 个（其他文件）允许留空。不能带 / 或 ..
        if (mediaGrouping) {
            // Uses the same split, trim and filter as mediaSubdir, so blank entries do not count
            // toward the four required.
            val tokens = mediaSubdirs.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            if (tokens.size < 4) return "分类子目录至少填 4 个：图片、视频、音频、封面（第 5 个为其他文件目录，可留空）"
            // Each kept token is checked only for a slash or for being exactly "..".
            if (tokens.any { it.contains('/') || it == ".." }) return "分类子目录只能写单层目录名，不能带 / 或 .."
        }
        return null
    }

    /* 连接就绪校验；返回 null 表已就绪，否则给出空项提示。 */
    fun connectionReady(): String? {
        if (host.isBlank()) return "请先在设置里填写主机地址"
        if (user.isBlank()) return "请先在设置里填写用户名"
        // An authType other than "key" or "password" skips both credential checks.
        if (authType == "key" && privateKey.isBlank()) return "请先在设置里填写私钥"
        if (authType == "password" && password.isBlank()) return "请先在设置里填写密码"
        return null
    }

    /* 站点参数校验；返回 null 表已就绪，否则给出空项提示。 */
    fun siteReady(): String? {
        if (siteRoot.isBlank()) return "请先在设置里填写站点根目录"
        if (postDir.isBlank()) return "请先在设置里填写文章目录"
        if (buildCmd.isBlank()) return "请先在设置里填写构建命令"
        return null
    }

    companion object {
        const val DEFAULT_BUILD_CMD = "hugo --gc --minify --cleanDestinationDir"
        private const val LEGACY_BUILD_CMD = "hugo --gc --minify" // 迁移用
        const val DEFAULT_SITE_URL = "https://blog.example"
        const val DEFAULT_MEDIA_ROOT = "static/upload"
        const val DEFAULT_MEDIA_SUBDIRS = "images,videos,audio,covers,files"

        /**
         * 空的或旧的构建命令（LEGACY_BUILD_CMD）统一改成 DEFAULT_BUILD_CMD。
         */
        private fun normalizeBuildCmd(raw: String): String {
            val s = raw.trim()
            // For example, a stored "hugo --gc --minify" or "   " loads as DEFAULT_BUILD_CMD. Any
            // other command is kept, trimmed.
            return if (s.isEmpty() || s == LEGACY_BUILD_CMD) DEFAULT_BUILD_CMD else s
        }

        /**
         * Missing keys get the constructor's defaults. A key that is present but empty stays
         * empty, except buildCmd, so an empty mediaRoot later fails mediaReady.
         */
        fun fromJson(o: JSONObject) = Config(
            host = o.optString("host", ""),
            port = o.optInt("port", 22),
            user = o.optString("user", ""),
            authType = o.optString("authType", "key"),
            privateKey = o.optString("privateKey", ""),
            passphrase = o.optString("passphrase", ""),
            password = o.optString("password", ""),
            siteRoot = o.optString("siteRoot", ""),
            postDir = o.optString("postDir", "content/post"),
            buildCmd = normalizeBuildCmd(o.optString("buildCmd", "")),
            siteUrl = o.optString("siteUrl", ""),
            linkTemplate = o.optString("linkTemplate", ""),
            hostFingerprint = o.optString("hostFingerprint", ""),
            mediaRoot = o.optString("mediaRoot", DEFAULT_MEDIA_ROOT),
            mediaGrouping = o.optBoolean("mediaGrouping", true),
            mediaSubdirs = o.optString("mediaSubdirs", DEFAULT_MEDIA_SUBDIRS),
        )
    }

    /* 实际生效的站点根 URL：末尾多余 / 去掉，空时落到 DEFAULT_SITE_URL。 */
    fun siteBase(): String = siteUrl.trim().trimEnd('/').ifEmpty { DEFAULT_SITE_URL }
        .replaceFirst("：//", "://").trimEnd('/')

    /**
     * Writes every field under the keys fromJson reads. buildCmd is written as is, and any
     * normalization happens on the next load.
     */
    fun toJson() = JSONObject().apply {
        put("host", host); put("port", port); put("user", user)
        put("authType", authType); put("privateKey", privateKey)
        put("passphrase", passphrase); put("password", password)
        put("siteRoot", siteRoot); put("postDir", postDir); put("buildCmd", buildCmd)
        put("siteUrl", siteUrl)
        put("linkTemplate", linkTemplate)
        put("hostFingerprint", hostFingerprint)
        put("mediaRoot", mediaRoot)
            put("mediaGrouping", mediaGrouping)
            put("mediaSubdirs", mediaSubdirs)
    }
}
