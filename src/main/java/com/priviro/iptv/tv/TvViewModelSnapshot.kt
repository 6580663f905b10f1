/*
 * Collects playlists, GitHub sources, favorites, history and the last playlist id from the
 * repository into one LocalSnapshot.
 */
package com.priviro.iptv.tv

class TvViewModelSnapshot(private val viewModel: TvViewModel) {
    suspend operator fun invoke(): TvViewModel.LocalSnapshot {
        // If the stored last_playlist_id value does not parse as a Long, 0 is used.
        return TvViewModel.LocalSnapshot(
            viewModel.repository.playlists(),
            viewModel.repository.githubSources(),
            viewModel.repository.favorites(),
            viewModel.repository.history(),
            viewModel.repository.database.setting("last_playlist_id").toLongOrNull() ?: 0L
        )
    }
}
