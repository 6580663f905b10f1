package com.priviro.iptv.tv.player

import com.priviro.iptv.tv.data.CatalogItem

/**
 * İçerik sayfasındaki sunucu bağlantılarını döndürür.
 */
internal suspend fun PlayerActivity.startServerLinksAlt(item: CatalogItem): List<PageStreamResolver.ServerSource> =
    PageStreamResolver.serverLinks(item.url)
