/*
 * Bundles one GitHub source with its new playlist candidates and counts of duplicates, poster
 * updates and skipped entries.
 */
package com.priviro.iptv.tv.data

data class GitHubFetchResult(
    val source: GitHubSource,
    val newItems: List<GitHubPlaylistCandidate>,
    val duplicateCount: Int,
    val posterUpdates: Int,
    val skippedCount: Int
)
