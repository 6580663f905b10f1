/*
 * Reads the current playlists and GitHub sources from the repository and returns them as a pair,
 * fetching nothing from GitHub.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.GitHubSource
import com.priviro.iptv.tv.data.Playlist

class TvViewModelAddGitHubPreviewLocal(private val viewModel: TvViewModel) {
    suspend operator fun invoke(): Pair<List<Playlist>, List<GitHubSource>> {
        return viewModel.repository.playlists() to viewModel.repository.githubSources()
    }
}
