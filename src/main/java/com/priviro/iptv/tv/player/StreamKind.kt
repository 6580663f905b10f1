package com.priviro.iptv.tv.player

/**
 * Çözülmüş akışın türünü URL'den ya da Content-Type başlığından tespit eder.
 */
object StreamKind {
    const val HLS = "application/x-mpegURL"
    const val DASH = "application/dash+xml"

    fun mimeTypeOf(url: String): String? {
        // Query and fragment are stripped and case is lowered, so "A.M3U8?x=1" matches ".m3u8".
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        return when {
            path.endsWith(".m3u8") || path.endsWith(".m3u") || path.endsWith("master.txt") -> HLS
            path.endsWith(".mpd") -> DASH
            // Looser substring checks come after the exact extensions, so "/hls/x.mpd" is still
            // DASH.
            path.contains("/hls/") || path.contains("m3u8") -> HLS
            else -> null
        }
    }

    /**
     * Content-Type başlığından MIME türünü çıkarır; `;` sonrasındaki parametreler yok sayılır.
     */
    fun mimeTypeFromContentType(contentType: String?): String? {
        val ct = (contentType ?: "").lowercase()
        val base = ct.substringBefore(';').trim()
        return when {
            // Matches both "application/vnd.apple.mpegurl" and "audio/x-mpegurl"; a null header
            // gives null.
            base.contains("mpegurl") || base.contains("x-mpegurl") -> HLS
            base.contains("dash+xml") -> DASH
            base.contains("video/mp4") -> "video/mp4"
            base.contains("video/webm") -> "video/webm"
            else -> null
        }
    }

    /**
     * Tek bir transport-stream segmenti mi? `.ts` ile biten yol `/hls/`, `/seg/` ya da
     * `/segment/` dizini içeriyorsa veya dosya adı sayısal bir sıra taşıyorsa
     * (`-00012.ts`, `_528452.ts`) segment sayılır.
     */
    fun isSegment(url: String): Boolean {
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        if (!path.endsWith(".ts")) return false
        if (path.contains("/hls/") || path.contains("/seg/") || path.contains("/segment/")) return true
        // At least three digits are needed, so "clip-00012.ts" is a segment but "clip-12.ts" is
        // not.
        return segmentRe.containsMatchIn(path)
    }

    fun isHlsPlaylist(url: String): Boolean = mimeTypeOf(url) == HLS

    /** Boş olmayan ve segment olmayan bir akış URL'si mi? */
    fun isPlayableStream(url: String): Boolean = url.isNotBlank() && !isSegment(url)

    // Sayısal/sıra görünümlü segment adları: "-00012.ts", "_528452.ts".
    private val segmentRe = Regex("[-_]\\d{3,}\\.ts$")
}
