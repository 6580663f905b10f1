/*
 * Returns the repository's current playlists and GitHub sources as a pair, without making a GitHub
 * request.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.GitHubSource
import com.priviro.iptv.tv.data.Playlist

class TvViewModelFetchGitHubLocal(private val viewModel: TvViewModel) {
    suspend operator fun invoke(): Pair<List<Playlist>, List<GitHubSource>> {
        return viewModel.repository.playlists() to viewModel.repository.githubSources()
    }
}
