/*
 * Hands name, source text and format to the repository's importText and returns the id that
 * importText reports.
 */
package com.priviro.iptv.tv

class TvViewModelImportPlaylistTextId(
    private val viewModel: TvViewModel,
    private val name: String,
    private val source: String,
    private val format: String
) {
    suspend operator fun invoke(): Long {
        return viewModel.repository.importText(name, source, format)
    }
}
