/*
 * Immutable playlist record whose source kind and URL drive the derived flags that classify it as
 * GitHub, local file or remote M3U, while the companion folds raw format strings into json or m3u.
 */
package com.priviro.iptv.tv.data

data class Playlist(
    val id: Long,
    val name: String,
    val url: String,
    val format: String,
    val itemCount: Int = 0,
    val updatedAt: Long = 0,
    val sourceKind: String = SOURCE_MANUAL,
    val githubSourceId: String? = null,
    val posterUrl: String = "",
    val description: String = "",
) {
    val isGitHub get() = sourceKind == SOURCE_GITHUB
    val isLocalFile get() = sourceKind == SOURCE_FILE || url.startsWith("local://", ignoreCase = true)
    val isRemoteM3u get() = !isGitHub && !isLocalFile
    val sourceLabel get() = when {
        isGitHub -> "GitHub"
        isLocalFile -> "Dosya"
        else -> "M3U Link"
    }

    companion object {
        const val SOURCE_MANUAL = "manual"
        const val SOURCE_FILE = "file"
        const val SOURCE_GITHUB = "github"

        fun normalizeFormat(raw: String): String = if (formatIsJson(raw)) "json" else "m3u"

        /**
         * Trimmed and case-insensitive, so " JSON " counts as json but "xml" falls to m3u.
         */
        fun formatIsJson(raw: String): Boolean = raw.trim().equals("json", ignoreCase = true)
    }
}
