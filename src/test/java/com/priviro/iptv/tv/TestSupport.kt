package com.priviro.iptv.tv

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** An http server on 127.0.0.1 that the tests fill with pages; honours If-None-Match. */
class LocalServer : AutoCloseable {
    data class Route(val body: String, val code: Int = 200, val type: String = "text/plain", val etag: String? = null)

    val routes = java.util.concurrent.ConcurrentHashMap<String, Route>()
    val requests = java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestHeaders.mapValues { it.value.first() } + ("path" to exchange.requestURI.path)
            val route = routes[exchange.requestURI.path] ?: Route("yok", 404)
            if (route.etag != null) exchange.responseHeaders.add("ETag", route.etag)
            if (route.etag != null && exchange.requestHeaders.getFirst("If-None-Match") == route.etag) {
                exchange.sendResponseHeaders(304, -1)
                exchange.close()
                return@createContext
            }
            val bytes = route.body.toByteArray()
            exchange.responseHeaders.add("Content-Type", route.type)
            exchange.sendResponseHeaders(route.code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** Runs the main looper until [condition] holds, while background threads finish their work. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Koşul zamanında sağlanmadı")
}
