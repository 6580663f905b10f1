/*
 * Tests PageStreamResolver on HTML pages served by a LocalServer. It covers stream URLs found in
 * video source tags, in script file fields and through iframes, the Referer sent for them, errors
 * for pages without a stream, and the labelled server links of a page. page() registers an HTML
 * route and returns a CatalogItem marked as a page, so each test can serve its own markup.
 */
package com.priviro.iptv.tv.player

import com.priviro.iptv.tv.LocalServer
import com.priviro.iptv.tv.LocalServer.Route
import com.priviro.iptv.tv.data.CatalogItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageStreamResolverTest {
    private val server = LocalServer().apply {
        // Two stream routes with different Content-Types, both starting with the HLS header.
        routes["/live/x.m3u8"] = Route("#EXTM3U\n#EXT-X-VERSION:3\n", type = "application/octet-stream")
        routes["/vod/y.m3u8"] = Route("#EXTM3U\n", type = "application/vnd.apple.mpegurl")
    }

    @After
    fun stop() = server.close()

    /**
     * The route is registered inside also, before the item is built from the URL.
     */
    private fun page(path: String, html: String) = CatalogItem("Sayfa", server.url(path).also { server.routes[path] = Route(html, type = "text/html") }, isPage = true)

    @Test
    fun resolvesStreamNamedByVideoSourceOrFileField() {
        val video = page("/izle/a", "<html><body><video><source src=\"/live/x.m3u8\" type=\"application/x-mpegURL\"></video></body></html>")
        // The relative src is resolved against the page URL, and the page itself becomes the
        // referer.
        assertEquals(ResolvedStream(server.url("/live/x.m3u8"), video.url), PageStreamResolver.resolve(video))
        // An absolute URL in a script's file field is found too.
        val script = page("/izle/b", "<html><script>var player = { file: \"${server.url("/vod/y.m3u8")}\", autoplay: true };</script></html>")
        assertEquals(server.url("/vod/y.m3u8"), PageStreamResolver.resolve(script).url)
    }

    @Test
    fun followsIframeToItsStream() {
        // The embed page holds the stream both as a JSON file value with escaped slashes and as a
        // source tag.
        page("/embed/1", "<html><body><script>var c = {\"file\":\"\\/live\\/x.m3u8\"}; jwplayer().setup(c)</script><source src=\"/live/x.m3u8\"></body></html>")
        // A frame whose server refuses the connection is skipped and the next one is tried.
        val refused = LocalServer().let { gone -> gone.url("/embed/0").also { gone.close() } }
        val outer = page("/izle/c", "<html><body><iframe src=\"$refused\"></iframe><iframe src=\"/embed/1\" allowfullscreen></iframe><script src=\"/app.js\"></script></body></html>")
        val stream = PageStreamResolver.resolve(outer)
        assertEquals(server.url("/live/x.m3u8"), stream.url)
        // The referer is the frame that held the stream, not the outer page, and the stream
        // request itself carried it.
        assertEquals(server.url("/embed/1"), stream.referer)
        assertTrue(server.requests.any { it["path"] == "/live/x.m3u8" && it["Referer"] == server.url("/embed/1") })
    }

    @Test
    fun serverPlayerPageIsOpenedWithItsPageAsReferer() {
        val embed = page("/embed/2", "<html><video><source src=\"/live/x.m3u8\"></video></html>")
        // resolvePlayerPage sends the given page URL as Referer when it fetches the embed.
        assertEquals(server.url("/live/x.m3u8"), PageStreamResolver.resolvePlayerPage(embed.url, server.url("/izle/e"))?.url)
        assertTrue(server.requests.any { it["path"] == "/embed/2" && it["Referer"] == server.url("/izle/e") })
    }

    @Test
    fun pageWithoutStreamThrows() {
        val missing = CatalogItem("Yok", server.url("/izle/yok"), isPage = true)
        val error = runCatching { PageStreamResolver.resolve(missing) }.exceptionOrNull()
        // A 404 page throws IllegalStateException whose message names the host and status.
        assertTrue(error is IllegalStateException && error.message == "127.0.0.1 HTTP 404")
        val empty = page("/izle/bos", "<!doctype html><html><body><p>Yakında</p><img src=\"/a.png\"></body></html>")
        // A page with only text and an image also throws IllegalStateException.
        assertTrue(runCatching { PageStreamResolver.resolve(empty) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun serverLinksAreLabelledAndTabsUnplayable() {
        // Four candidates: one external link, one inside an HTML comment, one tab anchor and one
        // relative link to another page.
        val html = """
            <div class="les-content"><a href="https://vidmoly.to/embed-abc.html"><span>Vidmoly</span></a></div>
            <!-- <div class="les-content"><a href="https://voe.sx/e/old">Eski</a></div> -->
            <div class="les-content"><a href="#tab2">Site oynatıcısı</a></div>
            <div class="les-content"><a href="/dizi/x-bolum-2">Sonraki bölüm</a></div>
        """.trimIndent()
        val item = page("/izle/d", html)
        val servers = PageStreamResolver.serverLinks(item.url)
        // Only two come back: the commented link and the relative page link are not listed, and
        // the tab anchor is resolved against the page URL and marked not playable.
        assertEquals(
            listOf(
                PageStreamResolver.ServerSource("Vidmoly", "https://vidmoly.to/embed-abc.html", true),
                PageStreamResolver.ServerSource("Site oynatıcısı", item.url + "#tab2", false),
            ),
            servers
        )
        // A source whose flag is false cannot be selected.
        assertFalse(PageStreamResolver.isSelectable(PageStreamResolver.ServerSource("x", "https://a/b", false)))
    }
}
