package com.priviro.iptv.tv.player

/**
 * Gate dos recursos de uma página: distingue serviços bloqueados (tracking/ads e assets
 * estáticos) de URLs com forma de mídia (extensão/MIME/padrão), e reconhece corpo de
 * playlist (M3U/MPD).
 */
object MediaGate {

  /** Hosts de analytics/ads/CDNs de assets — não são vídeo. */
  private val BLOCKED_HOSTS = listOf(
    "googletagmanager.com", "googletagservices.com", "google-analytics.com", "analytics.google.com",
    "googleadservices.com", "googlesyndication.com", "doubleclick.net", "adservice.google.com",
    "adsafeprotected.com", "scorecardresearch.com", "quantserve.com", "chartbeat.com", "hotjar.com",
    "mouseflow.com", "clarity.ms", "newrelic.com", "nr-data.net", "sentry.io", "bugsnag.com",
    "amplitude.com", "mixpanel.com", "segment.io", "segment.com", "branch.io", "appsflyer.com",
    "adjust.com", "facebook.net", "connect.facebook.net", "facebook.com/tr", "sharethis.com",
    "platform-api.sharethis.com", "disqus.com", "addthis.com", "taboola.com", "outbrain.com",
    "criteo.com", "criteo.net", "pubmatic.com", "rubiconproject.com", "openx.net", "adnxs.com",
    "casalemedia.com", "smartadserver.com", "tidaltv.com", "yieldmo.com", "spotxchange.com",
    "tremorhub.com", "teads.tv", "media.net", "propellerads.com", "popads.net", "onclickads.net",
    "revenuehits.com", "exoclick.com", "juicyads.com", "trafficjunky.net", "histats.com",
    "statcounter.com", "yandex.ru/metrika", "mc.yandex.ru", "cloudflareinsights.com",
    "gravatar.com", "gstatic.com", "googleapis.com", "fonts.googleapis.com", "fonts.gstatic.com",
    "w3.org", "schema.org", "jquery.com", "cloudflare.com",
  )

  /** Extensões assets estáticos — nunca são stream; ignorados. */
  private val BLOCKED_EXTENSIONS = listOf(
    ".js", ".mjs", ".css", ".map", ".png", ".jpg", ".jpeg", ".gif", ".webp", ".avif", ".svg",
    ".ico", ".bmp", ".woff", ".woff2", ".ttf", ".eot", ".otf", ".json", ".xml", ".vtt", ".srt",
  )

  /** Caminhos típicos de tracking. */
  private val BLOCKED_PATH_HINTS = listOf(
    "/gtm.js", "/gtag/js", "/analytics.js", "/ga.js", "/adsbygoogle", "/pagead/", "/collect?",
    "/beacon", "/pixel", "/track?", "/tracking/", "/telemetry", "/metrics", "/gtm/", "/ns.html",
  )

  /** Serviço bloqueado: URL vazia, tracking ou asset estático. URLs não-http passam. */
  fun isBlockedService(url: String): Boolean {
    // Blank input counts as blocked, so isLikelyMediaUrl rejects it too.
    if (url.isBlank()) return true
    val lower = url.lowercase()
    // Non-http schemes are never blocked here; they go on to the shape checks in isLikelyMediaUrl.
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
    // This is a plain substring match over the whole URL, so path entries like "facebook.com/tr"
    // work, and a listed host inside a query string also blocks.
    if (BLOCKED_HOSTS.any { lower.contains(it) }) return true
    // Query and fragment are dropped first, so "app.js?v=2" still ends with ".js".
    val path = lower.substringBefore('?').substringBefore('#')
    if (BLOCKED_EXTENSIONS.any { path.endsWith(it) }) return true
    // Hints are checked against the full URL, so hints ending in '?' like "/collect?" can match.
    if (BLOCKED_PATH_HINTS.any { lower.contains(it) }) return true
    return false
  }

  /** Alias de [isBlockedService] — mesma decisão. */
  fun isRejected(url: String): Boolean = isBlockedService(url)

  /** Heurística "parece mídia?": forma (extensão/MIME/padrão) **e** fora do serviço bloqueado.
   *  Descarta páginas (html/php/asp/jsp). */
  fun isLikelyMediaUrl(url: String): Boolean {
    if (isBlockedService(url)) return false
    val s = url.lowercase()
    val path = s.substringBefore('?').substringBefore('#')
    if (path.endsWith(".html") || path.endsWith(".htm") || path.endsWith(".php") ||
      path.endsWith(".asp") || path.endsWith(".aspx") || path.endsWith(".jsp")
    ) return false
    // The regex accepts an extension followed by '?', '/' or the end, e.g. "live.m3u8?token=1" or
    // "video.mp4/seg".
    return StreamKind.mimeTypeOf(url) != null || url.contains(mediaShapeRegex)
  }

  /** Padrão de stream (forma): extensão em qualquer lugar da URL, `.../master.txt`,
   *  `/hls/` ou `/playlist`. */
  private val mediaShapeRegex = Regex(
    """\.(?:m3u8|m3u|mpd|mp4|webm|mkv|flv|ts)(?:\?|$|/)|master\.txt|/hls/|/playlist""",
    RegexOption.IGNORE_CASE,
  )

  /** O corpo é uma playlist/manifesto de stream (M3U ou MPD). */
  fun isPlaylistBody(body: String): Boolean {
    val head = body.trimStart()
    // && binds tighter than ||, so "#EXTM3U" or a bare "<MPD" root alone is enough, while an XML
    // declaration needs "<MPD" after it. Matching is case-sensitive.
    return head.startsWith("#EXTM3U") || head.startsWith("<MPD") || head.startsWith("<?xml") && head.contains("<MPD")
  }
}
