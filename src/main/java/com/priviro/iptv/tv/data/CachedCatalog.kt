/*
 * Pairs a list of catalog items with nullable etag, last-modified and body-hash strings.
 */
package com.priviro.iptv.tv.data

data class CachedCatalog(
    val items: List<CatalogItem>,
    val etag: String?,
    val lastModified: String?,
    val bodyHash: String?
)
