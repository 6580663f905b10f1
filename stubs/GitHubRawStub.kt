// Stand-in for GitHub's raw file server (raw.githubusercontent.com), which cannot be reached here.
// It serves the files of a folder over HTTPS on 127.0.0.1:443 with the test certificate that
// build/android.sh makes; the JVM reaches it through stubs/hosts (-Djdk.net.hosts.file) and the
// trust store set in pom.xml, so the app's code runs unchanged. A missing file answers 404.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object GitHubRawStub {
    /** The folder whose files are served: /owner/repo/refs/heads/main/file maps to root/owner/repo/refs/heads/main/file. */
    @Volatile
    var root: File = File("stubs/github")
    private var server: HttpsServer? = null

    /** Starts the server once per JVM and serves [folder] from then on. */
    @Synchronized
    fun start(folder: File = File("stubs/github")) {
        root = folder
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream("target/stub-tls.p12").use { load(it, "changeit".toCharArray()) }
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { exchange ->
                val file = File(root, exchange.requestURI.path.trimStart('/'))
                val inside = file.canonicalPath.startsWith(root.canonicalPath + File.separator)
                val body = if (inside && file.isFile) file.readBytes() else "404: Not Found".toByteArray()
                exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
                exchange.sendResponseHeaders(if (inside && file.isFile) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }
}
