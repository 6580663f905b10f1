/*
 * Holds added, updated and deleted counts, an order-changed flag and an item count.
 */
package com.priviro.iptv.tv.data

data class CatalogWrite(
    val added: Int,
    val updated: Int,
    val deleted: Int,
    val orderChanged: Boolean,
    val itemCount: Int
) {
    /**
     * itemCount plays no part, so counts 0/0/0 with orderChanged false give false even for a
     * non-empty catalog.
     */
    val changed: Boolean
        get() = added > 0 || updated > 0 || deleted > 0 || orderChanged
}
