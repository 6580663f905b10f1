package com.priviro.iptv.tv.player

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Bir sayfayı görünmez bir WebView'de açıp gerçek oynatma akışını (m3u8/mpd/mp4 vb.)
 * yakalar.
 *
 *  1) Ağ isteği dinleyicisi: sayfanın/iframe'lerin yaptığı isteklerde medya
 *     adresi görülür görülmez URL yakalanır.
 *  2) JS taraması: performans kayıtları, window değişkenleri, medya öğeleri ve
 *     JW Player listesi medya adresi için taranır.
 *  3) Yakalanamazsa iç iframe'e geçilip bekleme yinelenir.
 */
class WebStreamSniffer(private val activity: Activity) {

    /**
     * @param pageUrl       Çözümlenecek sayfa URL'si.
     * @param referer       İsteğe bağlı Referer başlığı; boş değilse ilk yüklemede gönderilir.
     * @param timeoutMs     Akış yakalamak için beklenecek üst süre.
     * @param depth         İç içe iframe derinliği; 2'ye ulaşınca iframe'e geçilmez.
     * @param clickTabId    Sayfadaki parça sekmesinin id'si. Verilirse sekmeye tıklanır
     *                      ve sekmenin iframe'i bulunursa ona geçilir.
     * @return Yakalanan akış + son sayfa adresi (referer) + WebView çerezleri, bulunamazsa null.
     */
    suspend fun sniff(
        pageUrl: String,
        referer: String? = null,
        timeoutMs: Long = 20_000L,
        depth: Int = 0,
        clickTabId: String? = null,
    ): ResolvedStream? = withContext(Dispatchers.Main) {
        // One-slot holder shared with the WebViewClient and JavaScript callbacks. Every writer
        // checks that it is still null first, so the first recorded URL is the one returned.
        val captured = arrayOfNulls<String>(1)
        val frames = LinkedHashSet<String>()
        // Creating a WebView can throw, for example when the device has no usable WebView
        // implementation. In that case the whole resolution gives up with null.
        val web = try {
            buildWebView(captured)
        } catch (t: Throwable) {
            Log.w(TAG, "WebView kullanılamıyor; sayfa çözümlenemedi", t)
            return@withContext null
        }

        // The WebView is attached to the activity's content view so it lays out and runs like a
        // visible page. If the root is null, it loads unattached.
        val root = activity.findViewById<ViewGroup?>(android.R.id.content)
        try {
            CookieManager.getInstance().setAcceptCookie(true)
            runCatching {
                CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
            }
            root?.addView(web)

            // The Referer header is sent only on this first load, and only when non-blank. Later
            // navigations go through JavaScript and carry no custom headers.
            web.loadUrl(
                pageUrl,
                referer?.takeIf { it.isNotBlank() }?.let { mapOf("Referer" to it) } ?: emptyMap(),
            )

            // Parça sekmesi verildiyse sayfa içinde sekmeye tıklanır; sekmenin
            // iframe'i bulunursa aynı WebView'de ona geçilir.
            var framePageUrl: String = pageUrl
            if (clickTabId != null) {
                val chosen = clickTab(web, clickTabId, timeoutMs)
                // A null result means either no iframe appeared or the panel's iframe had an empty
                // src. Either way the original page keeps loading.
                if (chosen != null) {
                    Log.d(TAG, "Sekme iframe'ine geçiliyor: $chosen")
                    // Aynı WebView içinde geçilir: çerezler korunur.
                    runCatching {
                        // replace() swaps the current history entry instead of adding one, staying
                        // on the same WebView and cookie jar.
                        web.evaluateJavascript("location.replace(${JSONObject.quote(chosen)})", null)
                    }
                    framePageUrl = chosen
                }
            }

            // The frame search below depends on this call. The iframe list is only filled while
            // capture is pending.
            awaitCapture(web, captured, frames, timeoutMs)

            // Hâlâ yakalanmadıysa ve derinlik sınırı aşılmadıysa: reklam/YouTube
            // olmayan ilk iframe'e geçip yeniden bekle.
            if (captured[0] == null && depth < 2 && !activity.isFinishing) {
                // frames keeps discovery order, so the earliest-seen iframe wins. It is compared
                // with pageUrl, not framePageUrl.
                val nextFrame = frames.firstOrNull { f ->
                    f.startsWith("http", ignoreCase = true) &&
                        f != pageUrl &&
                        !f.contains("youtube", ignoreCase = true) &&
                        !f.contains("youtu.be", ignoreCase = true) &&
                        !f.contains("doubleclick", ignoreCase = true) &&
                        !f.contains("googletagmanager", ignoreCase = true)
                }
                if (nextFrame != null) {
                    runCatching {
                        web.evaluateJavascript("location.href=${JSONObject.quote(nextFrame)}", null)
                    }
                    framePageUrl = nextFrame
                    // This second wait gets a fresh full timeoutMs. The worst case is roughly the
                    // tab wait plus twice timeoutMs.
                    awaitCapture(web, captured, frames, timeoutMs)
                }
            }

            val stream = captured[0]
            if (stream != null) {
                Log.d(TAG, "Akış yakalandı: $stream")
                // Cookies are read after capture so they include whatever the page and its iframes
                // set while loading.
                val cookies = cookiesFor(stream)
                return@withContext ResolvedStream(stream, framePageUrl, cookies)
            }
            null
        } finally {
            // Loading is stopped and the view detached before destroy(), because a WebView should
            // not be destroyed while still attached.
            runCatching { web.stopLoading() }
            runCatching { root?.removeView(web) }
            runCatching { web.destroy() }
        }
    }

    companion object {
        private const val TAG = "WebStreamSniffer"

        /** Ağ isteklerinde ve JS sonuçlarında medya adresini tanıyan desen. */
        internal val MEDIA = Regex(
            """(?:\.(?:m3u8|m3u|mpd|mp4|webm|mkv|flv|ts)(?:\?|$|/)|master\.txt|/manifest|/hls/)""",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Oynatıcıyı canlandıran JS:
         * - Tüm HTML5 <video>lara muted + play.
         * - Bilinen oynatıcı düğmelerine tıklar, JW Player'ı oynatır.
         * - Erişilebilen iframe'lerdeki videoları da başlatır.
         */
        private const val AUTO_PLAY_JS = """(function() {
  try {
    var videos = document.querySelectorAll('video');
    for (var i = 0; i < videos.length; i++) {
      var v = videos[i]; v.muted = true;
      try { if (v.paused) v.play(); } catch (e) {}
    }
    var selectors = ['.vjs-big-play-button',
      '.jw-icon-playback', '.jw-display-icon-container',
      '.plyr__control--overlaid', '.part-source-sec', '.part-btn'];
    for (var s = 0; s < selectors.length; s++) {
      var nodes = document.querySelectorAll(selectors[s]);
      for (var n = 0; n < nodes.length; n++) { try { nodes[n].click(); } catch (e) {} }
    }
    try { if (window.jwplayer) { var jp = window.jwplayer(); if (jp && jp.play) jp.play(); } } catch (e) {}
    var frames = document.querySelectorAll('iframe');
    for (var f = 0; f < frames.length; f++) {
      try {
        var d = frames[f].contentDocument;
        if (!d) continue;
        var fv = d.querySelectorAll('video');
        for (var k = 0; k < fv.length; k++) { fv[k].muted = true; try { fv[k].play(); } catch (e) {} }
      } catch (e) {}
    }
  } catch (e) {}
})();"""

        /**
         * Medya adresi toplayıcı: performans kayıtları + window değişkenleri + DOM
         * medya öğeleri + JW Player listesi. Sonucu dizi olarak döndürür.
         */
        private const val EXTRACT_JS = """(function() {
  var re = /\.(?:m3u8|m3u|mpd|mp4|webm|mkv|flv)|master\.txt|\/manifest/i;
  var out = [];
  function add(u) { if (u && typeof u === 'string' && re.test(u)) out.push(u); }
  try { performance.getEntriesByType('resource').forEach(function(e){ add(e.name); }); } catch (e) {}
  try {
    var names = Object.getOwnPropertyNames(window).slice(0, 3000);
    for (var i = 0; i < names.length; i++) {
      try {
        var v = window[names[i]];
        if (typeof v === 'string' && v.length > 10 && v.length < 2000) add(v);
      } catch (e) {}
    }
  } catch (e) {}
  try {
    document.querySelectorAll('video,source,iframe,embed').forEach(function(el){
      add(el.src); add(el.currentSrc);
      try { add(el.getAttribute('data-src')); add(el.getAttribute('data-file')); } catch (e) {}
      try { add(el.getAttribute('data-poster')); } catch (e) {}
    });
  } catch (e) {}
  // JW Player'ın kendi kaynak listesi (DOM'da görünmez).
  try { add(window.__mggFile); } catch (e) {}
  try {
    if (window.jwplayer) {
      var jp = window.jwplayer();
      if (jp) {
        try { var pl = jp.getPlaylist(); if (pl) pl.forEach(function(it){ if (it && it.file) add(it.file); }); } catch (e) {}
        try { var cfg = jp.getConfig(); if (cfg && cfg.file) add(cfg.file); } catch (e) {}
      }
    }
  } catch (e) {}
  // Gösterim performans kayıtları: gerçek .m3u8/.ts istekleri.
  try {
    performance.getEntriesByType('resource').forEach(function(e){
      if (e.name && (e.name.indexOf('.m3u8') >= 0 || e.name.indexOf('.ts') >= 0)) add(e.name);
    });
  } catch (e) {}
  return out;
})();"""

        /** Sayfadaki http(s) iframe adreslerini dizi olarak döndürür. */
        private const val FRAMES_JS = """(function() {
  var out = [];
  try {
    document.querySelectorAll('iframe').forEach(function(f){
      try {
        var s = f.src || f.getAttribute('data-src');
        if (s && s.indexOf('http') === 0) out.push(s);
      } catch (e) {}
    });
  } catch (e) {}
  return out;
})();"""

        /** JW Player/Video.js ve <video>ları başlatır, bulunan dosya adresini window.__mggFile'a yazar. */
        private const val FORCE_PLAYER_JS = """(function() {
  try {
    if (window.jwplayer) {
      var jp = window.jwplayer();
      if (jp) {
        try { var st = jp.getState(); if (st !== 'playing') jp.play(); } catch (e) {}
        try {
          var pl = jp.getPlaylist && jp.getPlaylist();
          if (pl) for (var i = 0; i < pl.length; i++) {
            if (pl[i] && pl[i].file) { window.__mggFile = pl[i].file; }
          }
        } catch (e) {}
        try { var cfg = jp.getConfig && jp.getConfig(); if (cfg && cfg.file) window.__mggFile = cfg.file; } catch (e) {}
      }
    }
    if (window.videojs) {
      var p = window.videojs.getAllPlayers && window.videojs.getAllPlayers();
      if (p) for (var k = 0; k < p.length; k++) { try { if (p[k].paused()) p[k].play(); } catch (e) {} }
    }
    var vs = document.querySelectorAll('video');
    for (var v = 0; v < vs.length; v++) {
      var el = vs[v]; el.muted = true;
      try { if (el.paused) el.play(); } catch (e) {}
      try { if (el.src) window.__mggFile = el.src; } catch (e) {}
    }
  } catch (e) {}
})();"""
    }

    /**
     * Akışın host'u için WebView'deki çerezleri (önce https, boşsa http) tek bir
     * Cookie başlığı olarak birleştirir; aynı isimli çerez bir kez eklenir.
     */
    private fun cookiesFor(streamUrl: String): String {
        val manager = CookieManager.getInstance()
        val hosts = LinkedHashSet<String?>()
        // At most one host is collected. An unparsable URL or one without a host yields an empty
        // cookie string.
        runCatching { hosts.add(URI(streamUrl).host) }
            .onFailure { Log.d(TAG, "Akış host'u okunamadı") }
        val collected = StringBuilder()
        val names = HashSet<String>()
        for (host in hosts.filterNotNull()) {
            // The https cookies are used first. http is consulted only when https returns nothing.
            val raw = runCatching { manager.getCookie("https://$host") }.getOrNull().orEmpty()
                .ifBlank { runCatching { manager.getCookie("http://$host") }.getOrNull().orEmpty() }
            // Fragments without '=' are dropped. The first value for a name wins: "a=1; b=2; a=3"
            // becomes "a=1; b=2".
            raw.split(';').map { it.trim() }.filter { it.contains('=') }.forEach { pair ->
                val name = pair.substringBefore('=')
                if (names.add(name)) {
                    if (collected.isNotEmpty()) collected.append("; ")
                    collected.append(pair)
                }
            }
        }
        val text = collected.toString()
        if (text.isNotBlank()) {
            // Only the length is logged, never the cookie values.
            Log.d(TAG, "Çerez aktarılıyor (${text.length} bayt)")
        }
        return text
    }

    /**
     * Sekmeye tıklayıp DOM'u doğrular, sekme panelindeki iframe'in adresini döndürür.
     * En çok 12 deneme ya da 15 sn sürer; bulunamazsa son raporu günlüğe yazıp null döner.
     */
    private suspend fun clickTab(web: WebView, tabId: String, timeoutMs: Long): String? {
        // Single quotes are stripped because the id is spliced into a single-quoted JavaScript
        // string literal.
        val escapedTab = tabId.replace("'", "")
        val js = """
            (function(){
              try {
                var id = '$escapedTab';
                var sel = 'a[href="#' + id + '"]';
                var all = document.querySelectorAll(sel);
                var inNav = document.querySelectorAll('.player_nav ' + sel);
                var a = document.querySelector('#content-embed .player_nav ' + sel) || inNav[0] || all[0];
                var clicked = false;
                if (a) { try { a.click(); clicked = true; } catch (e) {} }
                var panel = document.getElementById(id);
                var frames = panel ? panel.querySelectorAll('iframe') : [];
                var src = frames.length ? (frames[0].src || '') : '';
                var allFrames = document.querySelectorAll('iframe');
                return JSON.stringify({
                  matched: all.length,
                  inNav: inNav.length,
                  clicked: clicked,
                  panelFound: !!panel,
                  panelFrames: frames.length,
                  frameSrc: src.slice(0, 120),
                  totalFrames: allFrames.length,
                  hasJw: !!window.jwplayer,
                  hasStep2: !!window._step2Ready
                });
              } catch (e) { return 'ERR:' + (e && e.message ? e.message : e); }
            })();
        """.trimIndent()

        // Her 700 ms'de sekme betiği yeniden çalıştırılır; 12 denemeye ulaşılırsa
        // veya süre dolarsa döngüden çıkılır.
        val deadline = System.currentTimeMillis() + minOf(timeoutMs, 15_000L)
        // With the 700 ms delay, 12 tries take about 8.4 s. Under the default 20 s timeout, the 15
        // s cap is never reached and the try limit ends the loop first.
        var tries = 0
        var lastReport = ""
        while (System.currentTimeMillis() < deadline) {
            delay(700)
            tries++
            val report = evalString(web, js)
            // Only reports that differ from the previous one are logged, to avoid repeating the
            // same line every 700 ms.
            if (report.isNotBlank() && report != lastReport) {
                lastReport = report
                Log.d(TAG, "Sekme DOM [$tabId #$tries]: $report")
            }
            // Sekme panelinde iframe varsa adresini döndür.
            if (report.contains("\"panelFrames\":") && !report.contains("\"panelFrames\":0")) {
                val url = runCatching {
                    JSONObject(report).optString("frameSrc").takeIf { it.isNotBlank() }
                }.getOrNull()
                Log.d(TAG, "Sekme iframe üredi: $tabId -> $url")
                // Returns as soon as the panel has any iframe, even when its src is empty and url
                // is null.
                return url
            }
            if (tries >= 12) break
        }
        Log.d(TAG, "Sekme tetiklenemedi/iframe yok: $tabId · son rapor: $lastReport")
        return null
    }

    private suspend fun evalString(web: WebView, js: String): String =
        runCatching {
            // Any failure while evaluating or decoding yields an empty string. Callers treat that
            // as "no report yet".
            suspendCoroutine<String> { cont ->
                web.evaluateJavascript(js) { raw ->
                    // evaluateJavascript sonucu JSON olarak kodlanır; tırnaklı dizgeyse bir kez
                    // çözülür, değilse olduğu gibi bırakılır.
                    val out = raw ?: ""
                    // A JavaScript string comes back as a quoted JSON literal such as "\"abc\""
                    // and is unquoted once. Values like null or numbers pass through as raw text.
                    val finalValue = if (out.length >= 2 && out.startsWith("\"") && out.endsWith("\"")) {
                        runCatching { JSONTokener(out).nextValue() as? String }.getOrDefault(out) ?: out
                    } else out
                    cont.resume(finalValue)
                }
            }
        }.getOrDefault("")

    /**
     * [timeoutMs] boyunca 250 ms aralıklarla yakalanan akışı bekler; yakalanır yakalanmaz
     * döner. Her 4 turda bir JS taraması + iframe keşfi yapılır. İlk 16 turda her 3 turda
     * bir, sonra her 12 turda bir oynatıcı canlandırılır; her 16 turda bir oynatıcı zorlanır.
     */
    private suspend fun awaitCapture(
        web: WebView,
        captured: Array<String?>,
        frames: MutableSet<String>,
        timeoutMs: Long,
    ) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Erken turlarda canlandırmayı sık yap, sonra seyrekleştir.
        var ticks = 0
        // The extraction callbacks arrive asynchronously. A capture they record is noticed at the
        // next 250 ms tick.
        while (captured[0] == null && System.currentTimeMillis() < deadline) {
            delay(250)
            ticks++
            val fastPhase = ticks <= 16 // ~4s boyunca sık canlandır
            // Fast phase: ticks 3, 6, 9, 12 and 15 (every 0.75 s up to 4 s). After that: ticks 24,
            // 36, 48 (every 3 s).
            if (ticks % (if (fastPhase) 3 else 12) == 0) {
                runCatching { web.evaluateJavascript(AUTO_PLAY_JS, null) }
            }
            // Tick 4 is 1 s. Extraction and iframe discovery run every second.
            if (ticks % 4 == 0) { // ~1s
                runCatching { web.evaluateJavascript(EXTRACT_JS) { value -> onExtracted(value, captured) } }
                runCatching { web.evaluateJavascript(FRAMES_JS) { value -> collectFrames(value, frames) } }
            }
            // ~4s aralıkla oynatıcıyı zorla.
            if (ticks % 16 == 0) {
                runCatching { web.evaluateJavascript(FORCE_PLAYER_JS, null) }
            }
        }
    }

    private fun onExtracted(value: String?, captured: Array<String?>) {
        // The literal "null" is what evaluateJavascript yields when the script returns nothing
        // usable.
        if (captured[0] == null && !value.isNullOrBlank() && value != "null") {
            val arr = runCatching { JSONArray(value) }.getOrNull() ?: return
            var best: String? = null
            for (i in 0 until arr.length()) {
                val u = arr.optString(i) ?: ""
                if (!MediaGate.isRejected(u) && MEDIA.containsMatchIn(u) && StreamKind.isPlayableStream(u)) {
                    // Manifest-like addresses end the scan immediately. Otherwise the first other
                    // playable match is kept, so ["a.mp4", "b.m3u8"] yields b.m3u8.
                    if (u.contains(".m3u8", true) || u.contains("master.txt", true) ||
                        u.contains(".mpd", true) || u.contains("/hls/", true)
                    ) { best = u; break }
                    if (best == null) best = u
                }
            }
            if (best != null) synchronized(captured) { if (captured[0] == null) captured[0] = best }
        }
    }

    private fun collectFrames(value: String?, frames: MutableSet<String>) {
        if (!value.isNullOrBlank() && value != "null") {
            val arr = runCatching { JSONArray(value) }.getOrNull() ?: return
            for (i in 0 until arr.length()) {
                val f = arr.optString(i) ?: ""
                // At most 8 http(s) iframe addresses are kept for the whole sniff, across both
                // waits.
                if (f.startsWith("http", true) && frames.size < 8) frames.add(f)
            }
        }
    }

    private fun buildWebView(captured: Array<String?>): WebView {
        val web = WebView(activity)
        web.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Kullanıcı hareketi olmadan otomatik oynatmaya izin ver.
            mediaPlaybackRequiresUserGesture = false
            loadsImagesAutomatically = false // ağı hafif tut
            // Android TV'de çalışan bir Chrome UA'sı kullanılır.
            userAgentString =
                "Mozilla/5.0 (Linux; Android 12; Android TV) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
            // HTTPS sayfada http alt kaynaklarına izin ver.
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // Without the cache, previously cached manifests cannot be served without a request.
            // That keeps shouldInterceptRequest able to see each media fetch.
            cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE // önbelleksiz, temiz başla
        }
        // Tam boyutlu ama görünmez ve odak almaz.
        web.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Fully transparent but still laid out full size, so the page renders and plays as normal.
        web.alpha = 0f
        web.isFocusable = false
        web.isFocusableInTouchMode = false
        web.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        web.webViewClient = object : WebViewClient() {
            // This runs off the main thread for every resource, including those of iframes. That
            // is why media requests inside embedded players are seen here.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url?.toString().orEmpty()
                if (captured[0] == null && MEDIA.containsMatchIn(url) &&
                    !MediaGate.isRejected(url) && StreamKind.isPlayableStream(url)
                ) {
                    // The first URL wins, even when two requests are intercepted at once.
                    synchronized(captured) { if (captured[0] == null) captured[0] = url }
                    // Yakalanan isteğe boş yanıt verilir; gerçek veri indirilmez.
                    return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                }
                return null
            }

            // Medya adresine yönlenen gezintiyi yakala.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString().orEmpty()
                // Top-level navigations that land directly on a media URL are captured here and
                // cancelled.
                if (captured[0] == null && MEDIA.containsMatchIn(url) && !MediaGate.isRejected(url)) {
                    synchronized(captured) { if (captured[0] == null) captured[0] = url }
                    return true // gezintiyi engelle; zaten yakaladık
                }
                return false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.d(TAG, "WebView yükleme hatası: ${request?.url} · ${error?.description}")
            }
        }
        return web
    }

}
