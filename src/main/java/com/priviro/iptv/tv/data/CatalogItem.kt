/*
 * Describes one catalog entry; unset fields default to group "GENEL" and contentType "unknown",
 * and an entry can nest further entries in episodes.
 */
package com.priviro.iptv.tv.data

data class CatalogItem(
    val name: String,
    val url: String,
    val group: String = "GENEL",
    val logo: String = "",
    val contentType: String = "unknown",
    val isPage: Boolean = false,
    val showName: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val episodeTitle: String = "",
    val episodes: List<CatalogItem> = emptyList(),
    val declaredType: String = ""
) {
    /**
     * True only for a series with at least one nested episode, so a series with an empty episodes
     * list has isSeries true but this false.
     */
    val opensSeriesDetails: Boolean get() = episodes.isNotEmpty() && contentType == "series"

    val isSeries: Boolean get() = contentType == "series"
    val isMovie: Boolean get() = contentType == "movie"
    val isLive: Boolean get() = contentType == "live"
    /**
     * A url that is empty or only whitespace makes the item unplayable, whatever its content type.
     */
    val isPlayable: Boolean get() = url.isNotBlank()
}
