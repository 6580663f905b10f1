/*
 * Reads a local file's text, runs format detection with "m3u" passed as the second argument, and
 * imports the text under a resolved name, returning the id from importFile.
 */
package com.priviro.iptv.tv

class TvViewModelAddFilePlaylistId(
    private val viewModel: TvViewModel,
    private val localUri: String,
    private val name: String
) {
    suspend operator fun invoke(): Long {
        val text = viewModel.repository.readLocalText(localUri)
        val format = viewModel.repository.detectFormat(text, "m3u")
        // Each name fallback is used only if the previous one is blank: given name, repository
        // file name, text after the last '/', then a fixed label; for example, "a/b/list.m3u"
        // gives "list.m3u".
        val resolvedName = name.ifBlank { viewModel.repository.fileNameFor(localUri).ifBlank { localUri.substringAfterLast('/').ifBlank { "Yerel liste" } } }
        return viewModel.repository.importFile(resolvedName, text, format, localUri)
    }
}
