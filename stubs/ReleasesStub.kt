// Stand-in for the code host's releases page, used by tests and the README's runs; not the real service.
// 发布页的替身：只实现 UpdateChecker 用到的两个地址，回答全由 publish() 放进来的发布算出。
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * 在 127.0.0.1:[port] 上提供 HTTPS（证书来自 stubs/make-cert.sh 生成的 keystore.p12）：
 * - GET /writer/blogpad/releases/latest → 302，Location 指向最新 tag 的页面；没有发布时 404
 * - GET /writer/blogpad/releases/download/<tag>/blogpad-<tag>.apk → 200 + APK 字节
 * - 其他一律 404
 */
class ReleasesStub(
    private val port: Int = 443,
    private val stubDir: File = File(System.getProperty("blogpad.stub.dir") ?: "target/stub"),
) : AutoCloseable {

    /** tag → APK 字节，按发布顺序。 */
    private val releases = LinkedHashMap<String, ByteArray>()
    private var server: HttpsServer? = null

    /** 发布（或替换）一个版本。 */
    @Synchronized
    fun publish(tag: String, apk: ByteArray = "apk $tag".toByteArray()) {
        releases.remove(tag)
        releases[tag] = apk.copyOf()
    }

    /** 清空所有发布，之后 latest 返回 404。 */
    @Synchronized
    fun clear() = releases.clear()

    /** 按数字段比较的最新 tag（字母忽略，如 v1.2 → 1.2）；同样大时取后发布的。没有发布时为 null。 */
    @Synchronized
    fun newestTag(): String? =
        releases.keys.fold(null as String?) { best, t -> if (best == null || compare(t, best) >= 0) t else best }

    @Synchronized
    fun start(): ReleasesStub {
        if (server != null) return this
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(stubDir, "keystore.p12").inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        // 用当前排第一的 TLS 提供者（Robolectric 下是它装的 Conscrypt），并先建一个 SSLEngine 把 TLS
        // 初始化做完：JDK 自带的 TLS 若在 Conscrypt 装上之后才初始化会失败，连接被直接断开。
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        ssl.createSSLEngine()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    override fun close() = stop()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val dl = "$BASE/download/"
        when {
            ex.requestMethod != "GET" -> ex.sendResponseHeaders(404, -1)
            path == "$BASE/latest" -> {
                val tag = newestTag() ?: return ex.sendResponseHeaders(404, -1)
                // The redirect host is fixed whatever host was asked. The tag page it names is not
                // served here: that path gets 404.
                ex.responseHeaders.set("Location", "https://code.example$BASE/tag/" + URLEncoder.encode(tag, "UTF-8"))
                ex.sendResponseHeaders(302, -1)
            }
            path.startsWith(dl) -> {
                val tag = path.removePrefix(dl).substringBefore('/')
                val apk = synchronized(this) { releases[tag] }
                if (apk == null || path != "$dl$tag/blogpad-$tag.apk") return ex.sendResponseHeaders(404, -1)
                ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, if (apk.isEmpty()) -1 else apk.size.toLong())
                ex.responseBody.write(apk)
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private companion object {
        const val BASE = "/writer/blogpad/releases"

        /** 与 UpdateChecker 一样：去掉非数字和点，逐段比数字，缺的段按 0。 */
        fun compare(a: String, b: String): Int {
            val (pa, pb) = listOf(a, b).map { s ->
                s.replace(Regex("[^0-9.]"), "").split('.').filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
            }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
