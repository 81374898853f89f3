/*
 * Window and theme helpers for ad screens. One puts an activity into immersive mode drawing under
 * the system bars; the other wraps content in a dark Material theme on a full-screen box.
 */
package z

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object AdLifecycleHelper {
    /** Hides the system bars; a swipe shows them for a moment. */
    fun applyImmersiveMode(activity: Activity) {
        // Lets the content draw into the bar areas, so hiding the bars leaves no inset gap.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).run {
            hide(WindowInsetsCompat.Type.systemBars())
            // Bars shown by a swipe hide again on their own instead of staying.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /** White text on black, or on a dimmed backdrop for a dialog. */
    @Composable
    fun AppTheme(isDialog: Boolean, content: @Composable () -> Unit) {
        MaterialTheme(colors = darkColors(onSecondary = Color.White)) {
            // A dialog gets a partly transparent black, so the screen beneath shows through;
            // otherwise the backdrop is solid black.
            Box(Modifier.fillMaxSize().background(if (isDialog) Color(0xCC000000) else Color.Black), contentAlignment = Alignment.Center) {
                // The content is centred in a box that fills the screen.
                content()
            }
        }
    }
}
