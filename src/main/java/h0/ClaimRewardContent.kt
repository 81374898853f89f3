/*
 * Holds the texts, optional badge and optional image of a claim-reward screen.
 */
package h0

import androidx.compose.ui.graphics.ImageBitmap

data class ClaimRewardContent(val title: String, val subtitle: String, val buttonText: String, val badge: Int?, val image: ImageBitmap?)
