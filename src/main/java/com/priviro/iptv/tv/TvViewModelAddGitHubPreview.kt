/*
 * Adds the selected GitHub fetch items through the repository and returns that result together
 * with the playlists and GitHub sources.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.GitHubFetchResult
import com.priviro.iptv.tv.data.GitHubImportResult
import com.priviro.iptv.tv.data.GitHubSource
import com.priviro.iptv.tv.data.Playlist

class TvViewModelAddGitHubPreview(
    private val viewModel: TvViewModel,
    private val selection: GitHubFetchResult
) {
    suspend operator fun invoke(): Triple<GitHubImportResult, List<Playlist>, List<GitHubSource>> {
        val result = viewModel.repository.addGitHubItems(selection)
        // Both lists are read after addGitHubItems returns, so they include anything that call
        // stored.
        return Triple(result, viewModel.repository.playlists(), viewModel.repository.githubSources())
    }
}
