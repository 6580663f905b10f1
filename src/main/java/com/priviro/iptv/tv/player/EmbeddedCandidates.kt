package com.priviro.iptv.tv.player

import com.priviro.iptv.tv.data.CatalogItem

/**
 * İçerik sayfasındaki gömülü oynatıcı URL'lerini döndürür.
 */
internal suspend fun PlayerActivity.embeddedCandidates(item: CatalogItem): List<String> =
    PageStreamResolver.embeddedPlayerUrls(item.url)
