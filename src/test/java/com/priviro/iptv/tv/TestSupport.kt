/*
 * Shared test helpers. LocalServer answers canned routes over loopback HTTP and records each
 * request's headers. idleUntil pumps Robolectric's main looper while polling a condition. Catalogs
 * builds m3u and JSON fixtures whose stream URLs sit on a given base, usually server.url("").
 * FreshViewModelFactory clears androidx's cached view model factory before a test.
 */
package com.priviro.iptv.tv

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** An http server on 127.0.0.1 that the tests fill with pages; honours If-None-Match. */
class LocalServer : AutoCloseable {
    /**
     * Route holds a canned response; raw bytes, when given, are sent instead of body, and an etag
     * makes a matching If-None-Match get a 304.
     */
    data class Route(val body: String, val code: Int = 200, val type: String = "text/plain", val etag: String? = null, val raw: ByteArray? = null)

    /**
     * Concurrent collections, because the handler runs on server threads while tests change routes
     * and read requests.
     */
    val routes = java.util.concurrent.ConcurrentHashMap<String, Route>()
    /**
     * Each entry maps header names to their first value, plus a "path" key for the request path.
     */
    val requests = java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>()
    /**
     * Port 0 lets the system pick a free port; url() reads it back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestHeaders.mapValues { it.value.first() } + ("path" to exchange.requestURI.path)
            // Unknown paths answer 404 with a short text body.
            val route = routes[exchange.requestURI.path] ?: Route("yok", 404)
            if (route.etag != null) exchange.responseHeaders.add("ETag", route.etag)
            // The ETag header is sent either way; on a match the reply is 304 with length -1,
            // meaning no body.
            if (route.etag != null && exchange.requestHeaders.getFirst("If-None-Match") == route.etag) {
                exchange.sendResponseHeaders(304, -1)
                exchange.close()
                return@createContext
            }
            val bytes = route.raw ?: route.body.toByteArray()
            exchange.responseHeaders.add("Content-Type", route.type)
            // Content-Length is taken from the byte array actually written.
            exchange.sendResponseHeaders(route.code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** Runs the main looper until [condition] holds, while background threads finish their work. */
fun idleUntil(timeoutMs: Long = 15_000, advanceMs: Long = 0, condition: () -> Boolean) {
    // The deadline is on the wall clock, while each pass moves the looper's fake clock by
    // advanceMs.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(advanceMs))
        if (condition()) return
        // The short real sleep lets background threads progress between checks.
        Thread.sleep(20)
    }
    fail("Koşul zamanında sağlanmadı")
}

/** Playlists in the shapes the app reads, with their streams on [base]. */
object Catalogs {
    /**
     * extra is appended after trimIndent, so it must begin with its own newline.
     */
    fun m3u(base: String, extra: String = "") = """
        #EXTM3U
        #EXTINF:-1 tvg-logo="" group-title="Haber",Haber 24
        $base/live/haber.m3u8
        #EXTINF:-1 group-title="Spor",Spor 1
        $base/live/spor.m3u8
        #EXTINF:-1 group-title="Filmler",Uzay Yolu (1979)
        $base/movie/uzay.mp4
    """.trimIndent() + extra

    /**
     * Two live channels, one movie and one series with two episodes.
     */
    fun json(base: String) = """
        [
          {"title":"Haber 24","type":"live","category":"Haber","url":"$base/live/haber.m3u8"},
          {"title":"Spor 1","type":"live","category":"Spor","url":"$base/live/spor.m3u8"},
          {"title":"Uzay Yolu","type":"movie","category":"Bilim Kurgu","url":"$base/movie/uzay.mp4"},
          {"title":"Kuzey","type":"series","category":"Dram","episodes":[
            {"title":"1. Sezon 1. Bölüm","url":"$base/series/kuzey/1.mp4"},
            {"title":"1. Sezon 2. Bölüm","url":"$base/series/kuzey/2.mp4"}]}
        ]
    """.trimIndent()
}

/** Robolectric gives each test a new Application, but androidx keeps the first one in a static factory. */
class FreshViewModelFactory : org.junit.rules.ExternalResource() {
    /**
     * Clears the private static _instance by reflection, so the next request builds a factory for
     * the current Application.
     */
    override fun before() {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
