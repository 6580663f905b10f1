/*
 * Passes name, the normalized value and format to the repository's addPlaylist and returns the id
 * it gives.
 */
package com.priviro.iptv.tv

class TvViewModelAddPlaylistId(
    private val viewModel: TvViewModel,
    private val name: String,
    private val normalized: String,
    private val format: String
) {
    suspend operator fun invoke(): Long {
        return viewModel.repository.addPlaylist(name, normalized, format)
    }
}
