/*
 * Updates a playlist's name, link and format in the repository.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.Playlist

fun updatePlaylistLink(
    model: TvViewModel,
    id: Long,
    name: String,
    normalized: String,
    format: String,
    current: Playlist
) { val trimmed = name.trim()
            // A name that is blank after trimming, such as "  ", falls back to current.name.
            model.repository.updatePlaylist(
                id,
                trimmed.ifBlank { current.name },
                normalized,
                format
            ) }
