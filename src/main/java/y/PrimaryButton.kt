/*
 * A Material button in the style's colours, with the background turning gray while disabled; its
 * spinner, label and badge sit in one vertically centred row.
 */
package y

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A button with an optional count badge; while disabled with [loading] it shows progress. */
@Composable
fun PrimaryButton(modifier: Modifier, onClick: () -> Unit, enabled: Boolean, text: String, style: ButtonStyle, badge: Int?, loading: Boolean) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(backgroundColor = style.background, contentColor = style.content, disabledBackgroundColor = Color.Gray),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spinner needs both loading and disabled; loading on an enabled button shows
            // nothing extra.
            if (loading && !enabled) CircularProgressIndicator(Modifier.size(18.dp).padding(end = 4.dp), color = style.content, strokeWidth = 2.dp)
            Text(text)
            // Only null hides the badge; a count of 0 is still shown.
            if (badge != null) {
                // The badge is a pill filled with the content colour and showing the number in the
                // background colour, so it reads inverted against the button.
                Box(Modifier.padding(start = 8.dp).background(style.content, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp)) {
                    Text("$badge", color = style.background)
                }
            }
        }
    }
}
