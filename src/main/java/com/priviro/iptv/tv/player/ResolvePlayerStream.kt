package com.priviro.iptv.tv.player

import com.priviro.iptv.tv.data.CatalogItem

/**
 * Seçilen sunucunun oynatıcı sayfasını, içeriğin sayfa URL'si ile birlikte çözer.
 */
internal suspend fun PlayerActivity.resolvePlayerStream(
    server: PageStreamResolver.ServerSource,
    item: CatalogItem
): ResolvedStream? =
    PageStreamResolver.resolvePlayerPage(server.url, item.url)
