package com.priviro.iptv.tv.player

import com.priviro.iptv.tv.data.CatalogItem

/** İçeriğin akışını doğrudan çözer. */
internal suspend fun PlayerActivity.resolveDirect(item: CatalogItem): ResolvedStream =
    PageStreamResolver.resolve(item)
