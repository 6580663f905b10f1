/*
 * Holds reusable composable lambdas for the home screen: a single glyph, three section headings,
 * an empty-list panel and a loading view. The headings and the panel take a LazyItemScope
 * receiver, so they plug straight into lazy-list item slots. The loading view, responsiveContent,
 * needs a BoxWithConstraintsScope receiver to read maxWidth, derives a column count from it, and
 * fills a fixed-column grid with fifteen skeletonGridItem cards. No mutable state is shared: each
 * field is a lambda created once and exposed as a JvmField, and each skeleton card creates its own
 * infinite transition.
 */
package com.priviro.iptv.tv

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priviro.iptv.tv.ui.MggColors.Card
import com.priviro.iptv.tv.ui.MggColors.Cyan
import com.priviro.iptv.tv.ui.MggColors.TextMain
import com.priviro.iptv.tv.ui.MggColors.TextMuted
import com.priviro.iptv.tv.ui.MggDimens

internal object ComposableSingletonsMainActivityKt {
    /**
     * Parameterless composable slot that draws the glyph in Cyan at 22sp, with no size or padding
     * of its own.
     */
    @JvmField
    val iconGlyph:
        @Composable
        () -> Unit =
        { -> Text("\u2315", color = Cyan, fontSize = 22.sp) }

    /**
     * The LazyItemScope receiver is not used in the body; it only lets the lambda be passed where
     * lazy-list item content is expected.
     */
    @JvmField
    val continueWatchingHeader:
        @Composable
        LazyItemScope.() -> Unit =
        {
            SectionHeading("KALDI\u011eIN YERDEN", "Son izledi\u011finiz içerikler")
        }

    @JvmField
    val vodSectionHeader:
        @Composable
        LazyItemScope.() -> Unit =
        {
            SectionHeading("VOD", "Filmler ve diziler \u00B7 ayr\u0131 kategoriler")
        }

    @JvmField
    val listsSectionHeader:
        @Composable
        LazyItemScope.() -> Unit =
        {
            SectionHeading("L\u0130STELER\u0130N", "H\u0131zl\u0131 eri\u015Fim")
        }

    /**
     * Uses the same LazyItemScope shape as the headings, so it can be passed to the same lazy list
     * as item content.
     */
    @JvmField
    val emptyListPanel:
        @Composable
        LazyItemScope.() -> Unit =
        {
            EmptyPanel(
                "Hen\u00FCz bir liste eklenmedi",
                "Listeler b\u00F6l\u00FCm\u00FCnden GitHub, M3U link veya dosya ekleyebilirsiniz.",
            )
        }

    // Pulsing placeholder card shown while the list is loading.
    @JvmField
    val skeletonGridItem:
        @Composable
        LazyGridItemScope.(Int) -> Unit =
        { index: Int ->
            val t = rememberInfiniteTransition("skeleton")
            val alpha by t.animateFloat(
                initialValue = 0.35f,
                targetValue = 0.7f,
                animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
                label = "skeleton-alpha",
            )
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Card)
                        .padding(8.dp),
            ) {
                // Poster block at a 2:3 ratio, so a card 200dp wide gets a 300dp tall block; alpha
                // multiplies the base color and swings from 0.35 to 0.7 over 900ms, then reverses.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(13.dp))
                        .background(Color(0xFF1B2733).copy(alpha = alpha)),
                )
                Spacer(Modifier.height(10.dp))
                // Title bar width alternates by index parity: index 4 gets 85% of the card width
                // and index 7 gets 60%, so neighbouring cards look different.
                Box(
                    Modifier
                        .fillMaxWidth(if (index % 2 == 0) 0.85f else 0.6f)
                        .height(9.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF233140).copy(alpha = alpha)),
                )
                Spacer(Modifier.height(6.dp))
                // Subtitle bar stays at 40% width on every card and shares the same pulsing alpha.
                Box(
                    Modifier
                        .fillMaxWidth(0.4f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF1C2836).copy(alpha = alpha)),
                )
            }
        }

    /**
     * maxWidth is in dp and toInt truncates it, so 960.7dp is passed as 960; the lambda runs again
     * when the constraints change, which recomputes cols.
     */
    @JvmField
    val responsiveContent:
        @Composable
        BoxWithConstraintsScope.() -> Unit =
        {
            val cols = columnsForWidth(maxWidth.value.toInt())
            Column(modifier = Modifier.fillMaxSize()) {
                // Status row above the grid; the 14dp bottom padding separates it from the first
                // row of cards.
                Row(
                    modifier = Modifier.padding(bottom = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No progress value is given, so the spinner is indeterminate.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Cyan,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Liste y\u00Fckleniyor\u2026",
                        color = TextMain,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "\u0130\u00E7erikler a\u011Fdan al\u0131n\u0131yor",
                        color = TextMuted,
                        fontSize = 12.sp,
                    )
                }
                // cols must be at least 1, because GridCells.Fixed rejects zero or negative
                // counts.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(cols),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(MggDimens.GridGap),
                    horizontalArrangement = Arrangement.spacedBy(MggDimens.GridGap),
                ) {
                    // The card count is fixed at 15 whatever the width, with indices 0 to 14,
                    // giving 8 wide-title and 7 narrow-title cards; with 5 columns this fills
                    // exactly three rows.
                    items(15, itemContent = skeletonGridItem)
                }
            }
        }
}
