/*
 * Fetches cached catalog items for a playlist that may be absent.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.CatalogItem
import com.priviro.iptv.tv.data.Playlist

/**
 * A null playlist yields null without calling the repository.
 */
fun cachedItemsOf(
    model: TvViewModel,
    stored: Playlist?
): List<CatalogItem>? = stored?.let { playlist -> model.repository.cached(playlist) }
