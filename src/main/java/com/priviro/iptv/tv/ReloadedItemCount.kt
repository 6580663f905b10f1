/*
 * Reads the text at a playlist's url, then reloads the playlist from it and returns reloadFile's
 * Int.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.Playlist

fun reloadedItemCount(
    model: TvViewModel,
    playlist: Playlist
): Int { val text = model.repository.readLocalText(playlist.url)
            return model.repository.reloadFile(playlist, text) }
