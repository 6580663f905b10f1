/*
 * Records, for one GitHub source, how many entries were added, counted as duplicates or skipped.
 */
package com.priviro.iptv.tv.data

data class GitHubImportResult(
    val source: GitHubSource,
    val addedCount: Int,
    val duplicateCount: Int,
    val skippedCount: Int
)
