/*
 * Background and content colours per button style; PRIMARY is the only style.
 */
package y

import androidx.compose.ui.graphics.Color

enum class ButtonStyle(val background: Color, val content: Color) {
    PRIMARY(Color(0xFFFFB300), Color(0xFF1A1A1A)),
}
