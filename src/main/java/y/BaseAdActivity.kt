package y

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity

/** A full-screen ad screen on a black window. */
abstract class BaseAdActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(Color.BLACK)
    }
}
