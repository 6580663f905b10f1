/*
 * Fetches GitHub content for a username and catalog type and returns that result with the
 * repository's playlists and GitHub sources.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.GitHubFetchResult
import com.priviro.iptv.tv.data.GitHubSource
import com.priviro.iptv.tv.data.Playlist

class TvViewModelFetchGitHub(
    private val viewModel: TvViewModel,
    private val username: String,
    private val catalogType: String
) {
    suspend operator fun invoke(): Triple<GitHubFetchResult, List<Playlist>, List<GitHubSource>> {
        val result = viewModel.repository.fetchGitHub(username, catalogType)
        // The lists are read after fetchGitHub returns, so they reflect anything it changed.
        return Triple(result, viewModel.repository.playlists(), viewModel.repository.githubSources())
    }
}
