/*
 * Provides a test fixture with a real OpenSSH server on the loopback address, a small Hugo site in
 * a temporary directory, and an HTTP server that serves the built public/ folder. The first touch
 * of the object generates the client and host keys and starts sshd. reset() rewrites the site,
 * which starts the HTTP server through httpPort, builds the site, and returns a Config aimed at
 * both servers. stopSsh() and startSsh() restart sshd on a new port. waitFor() spins the
 * Robolectric main looper until a background result arrives.
 */
package io.github.dalvatro.blogpad

import android.os.Looper
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.JSch
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * 测试用的服务器：本机回环上一个真实的 OpenSSH（root + 生成的密钥），
 * 站点根是临时目录里的小 Hugo 站点；另有一个 HTTP 服务把构建产物 public/ 发出去。
 */
object TestSite {
    /**
     * The key files, sshd config, log and pid file all live here, outside root, so reset() leaves
     * them in place.
     */
    val base: File = Files.createTempDirectory("blogpad-test").toFile()
    val root = File(base, "site")
    private val clientKey = File(base, "client_key")
    private val hostKey = File(base, "host_key")
    private var sshd: Process? = null
    var sshPort = 0
        private set
    /**
     * The first read starts the server. reset() reads it while writing hugo.toml, so the server
     * runs before any config() is built.
     */
    val httpPort: Int by lazy { startHttp() }

    init {
        // Both keys have an empty passphrase, so config() can pass the private key text with no
        // secret beside it.
        run("ssh-keygen", "-q", "-t", "rsa", "-m", "PEM", "-N", "", "-f", clientKey.path)
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", hostKey.path)
        // The hook reads the field when the JVM exits, so it stops whichever sshd process the last
        // startSsh() launched.
        Runtime.getRuntime().addShutdownHook(Thread { sshd?.destroy() })
        startSsh()
    }

    /** 把站点恢复成初始的几篇文章和附件并构建一次，返回已信任主机的配置。 */
    fun reset(): Config {
        // The delete also removes public/, so the Hugo build below always produces fresh output.
        root.deleteRecursively()
        write("hugo.toml", """
            baseURL = "http://127.0.0.1:$httpPort/"
            title = "测试站点"
            disableKinds = ["RSS", "sitemap", "taxonomy", "term"]
            [permalinks]
            post = "/archives/:slug/"
        """.trimIndent())
        write("layouts/_default/single.html", "<h1>{{ .Title }}</h1>{{ with .Params.image }}<img src=\"{{ . }}\">{{ end }}{{ .Content }}")
        write("layouts/_default/list.html", "{{ range .Pages }}<a href=\"{{ .RelPermalink }}\">{{ .Title }}</a>{{ end }}")
        write("layouts/index.html", "{{ range .Site.RegularPages }}<a href=\"{{ .RelPermalink }}\">{{ .Title }}</a>{{ end }}")
        write("content/post/hello-world.md", post("Hello World", "2024-05-01T10:00:00+08:00", false, "hello-world",
            "categories: [\"技术\"]\ntags: [\"Go\", \"Hugo\"]",
            "开头。\n\n![共用](/upload/images/shared.png)\n\n![独占](/upload/images/hello-only.png)\n"))
        // This draft covers several link forms: a query string, an absolute URL to shared.png, a
        // percent-encoded space, and a plus sign. orphan.png is linked from no post.
        write("content/post/draft-note.md", post("草稿一篇", "2024-06-01T09:30:00+08:00", true, "draft-note",
            "categories: [\"生活\"]\ntags: [\"随笔\"]\nimage: \"/upload/covers/draft-cover.png\"\nweight: 3",
            "![独占](/upload/images/draft-only.png?v=2)\n\n![共用](https://blog.example/upload/images/shared.png)\n\n" +
                "[文档](/upload/files/my%20doc.pdf) 和 ![加号](/upload/images/a+b.png)\n"))
        write("content/post/third.md", post("第三篇", "2024-07-01T08:00:00+08:00", false, "third", "", "只有文字。\n"))
        for (name in listOf("shared.png", "hello-only.png", "draft-only.png", "a+b.png", "orphan.png")) {
            write("static/upload/images/$name", "image:$name")
        }
        write("static/upload/files/my doc.pdf", "pdf bytes")
        write("static/upload/covers/draft-cover.png", "cover")
        // hugo leaves drafts out by default, so public/ lacks draft-note unless a build command
        // includes it.
        run("hugo", "--quiet", "-s", root.path)
        return config()
    }

    /**
     * sshPort is read when the call is made, so a Config built before a restart keeps the old
     * port.
     */
    fun config(buildCmd: String = Config.DEFAULT_BUILD_CMD) = Config(
        host = "127.0.0.1", port = sshPort, user = "root", authType = "key",
        privateKey = clientKey.readText(), siteRoot = root.path, buildCmd = buildCmd,
        siteUrl = "http://127.0.0.1:$httpPort", hostFingerprint = fingerprint(),
    )

    /** JSch 口径的主机指纹（设置页「信任」后存的就是它）。 */
    fun fingerprint(): String {
        // A .pub line has the form "type base64 comment", so index 1 is the encoded host key blob.
        val blob = Base64.getDecoder().decode(File("${hostKey.path}.pub").readText().trim().split(" ")[1])
        return HostKey("127.0.0.1", blob).getFingerPrint(JSch())
    }

    fun file(rel: String) = File(root, rel)

    fun write(rel: String, text: String) = file(rel).apply { parentFile.mkdirs(); writeText(text) }

    fun stopSsh() {
        // Waiting up to 10 s lets the old process exit before a new start. A later startSsh()
        // picks a new port.
        sshd?.destroy(); sshd?.waitFor(10, TimeUnit.SECONDS); sshd = null
    }

    fun startSsh() {
        // Binding port 0 lets the OS choose a free port. The socket is closed right away so sshd
        // can bind that port.
        sshPort = ServerSocket(0).use { it.localPort }
        val cfg = File(base, "sshd_config")
        cfg.writeText(
            "Port $sshPort\nListenAddress 127.0.0.1\nHostKey ${hostKey.path}\n" +
                "AuthorizedKeysFile ${clientKey.path}.pub\nPermitRootLogin prohibit-password\n" +
                "PasswordAuthentication no\nUsePAM no\nStrictModes no\nPidFile ${base.path}/sshd.pid\n" +
                "Subsystem sftp internal-sftp\nLogLevel ERROR\n"
        )
        File("/run/sshd").mkdirs()
        sshd = ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", cfg.path).redirectErrorStream(true)
            .redirectOutput(File(base, "sshd.log")).start()
        // Polls with a plain TCP connect every 100 ms, about 100 tries in 10 s. The first accepted
        // connection counts as ready.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { java.net.Socket("127.0.0.1", sshPort).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("sshd 没有起来：" + File(base, "sshd.log").readText())
    }

    private fun startHttp(): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val f = File(root, "public" + ex.requestURI.path).let { if (it.isDirectory) File(it, "index.html") else it }
            val bytes = if (f.isFile) f.readBytes() else null
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
            bytes?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        return server.address.port
    }

    /**
     * Builds YAML front matter. When extra is empty, no blank line is added before the closing
     * ---.
     */
    private fun post(title: String, date: String, draft: Boolean, slug: String, extra: String, body: String) =
        "---\ntitle: \"$title\"\ndate: $date\ndraft: $draft\nslug: \"$slug\"\n" +
            (if (extra.isEmpty()) "" else "$extra\n") + "---\n\n$body"

    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // The output is read fully before waitFor(), so a child with a lot of output cannot block
        // on a full pipe.
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        check(p.waitFor() == 0) { "${cmd.joinToString(" ")} 失败：$out" }
    }
}

/** 一边让主线程 Looper 跑消息，一边等后台线程把结果投递回来。 */
fun waitFor(timeoutMs: Long = 60_000, what: String = "条件", cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Under Robolectric, posts to the main looper only run when it is idled, so each pass
        // first delivers the callbacks queued by background threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // The condition is checked before the deadline, so a result that lands on the last pass
        // still counts. Passes are about 50 ms apart.
        check(System.currentTimeMillis() < deadline) { "等待超时：$what" }
        Thread.sleep(50)
    }
}
