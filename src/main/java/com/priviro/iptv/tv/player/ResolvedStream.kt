package com.priviro.iptv.tv.player

/**
 * Only url is required; referer, cookie and mime default to empty strings.
 */
data class ResolvedStream(
    val url: String,
    val referer: String = "",
    val cookie: String = "",
    /** Akışın MIME türü (ör. HLS için `application/x-mpegURL`); boş olabilir. */
    val mime: String = ""
)
