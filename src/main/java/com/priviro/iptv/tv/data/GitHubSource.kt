/*
 * Immutable record of a GitHub file location plus the time and counts (items, added, duplicates)
 * of its last fetch.
 */
package com.priviro.iptv.tv.data

data class GitHubSource(
    val id: String,
    val username: String,
    val catalogType: String,
    val repository: String,
    val fileName: String,
    val rawUrl: String,
    val lastFetchedAt: Long,
    val lastItemCount: Int,
    val lastAddedCount: Int,
    val lastDuplicateCount: Int,
)
