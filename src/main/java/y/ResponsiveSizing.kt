/*
 * Composable helpers that read LocalConfiguration, so callers get new values when the
 * configuration changes.
 */
package y

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Sizes that follow the screen: portrait or landscape, phone or medium (600 dp and wider). */
object ResponsiveSizing {
    @Composable
    fun rememberIsPortrait(): Boolean = LocalConfiguration.current.run { screenHeightDp >= screenWidthDp }

    @Composable
    fun rememberIsMedium(): Boolean = LocalConfiguration.current.smallestScreenWidthDp >= 600

    @Composable
    fun scaledFontSize(size: TextUnit): TextUnit = if (rememberIsMedium()) size * 1.25f else size

    @Composable
    fun rememberLetterSpacing(): TextUnit = if (rememberIsMedium()) 0.5.sp else 0.25.sp

    /**
     * Not composable; it only attaches the click handler to the given modifier.
     */
    fun clickable(modifier: Modifier, onClick: () -> Unit): Modifier = modifier.clickable(onClick = onClick)
}
