package com.priviro.iptv.tv.data

data class CatalogWrite(
    val added: Int,
    val updated: Int,
    val deleted: Int,
    val orderChanged: Boolean,
    val itemCount: Int
) {
    /**
     * A reorder alone counts as a change, even when added, updated and deleted are all zero.
     */
    fun getChanged(): Boolean {
        return added > 0 || updated > 0 || deleted > 0 || orderChanged
    }
}
