/*
 * Immutable value pairing a candidate playlist's display fields with its catalog type, format,
 * source and user.
 */
package com.priviro.iptv.tv.data

data class GitHubPlaylistCandidate(
    val name: String,
    val url: String,
    val poster: String,
    val description: String,
    val catalogType: String,
    val sourceFormat: String,
    val sourceId: String,
    val username: String,
)
