/*
 * Reads a playlist's cached catalog items, logging any failure and returning null instead of
 * throwing.
 */
package com.priviro.iptv.tv

import android.util.Log
import com.priviro.iptv.tv.data.CatalogItem
import com.priviro.iptv.tv.data.Playlist

fun loadCachedItems(
    model: TvViewModel,
    playlist: Playlist
): List<CatalogItem>? { val result = runCatching { model.repository.cached(playlist) }
            // The error is logged with the playlist's name and then swallowed.
            result.exceptionOrNull()?.let { cause ->
                Log.e("TvViewModel", "Önbellek açılamadı: ${playlist.name}", cause)
            }
            return result.getOrNull() }
