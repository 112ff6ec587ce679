package helpers

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity

/** Shows and hides the system bars and lays the window out behind them. */
object SystemUiHelper {

    /**
     * Shows or hides the status and navigation bars. Hidden bars come back for a moment on a swipe
     * from the edge. Does nothing without an activity.
     */
    @JvmStatic
    fun setSystemBarsVisible(activity: FragmentActivity?, visible: Boolean) {
        val window = activity?.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView) ?: return
        if (visible) {
            controller.show(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Full screen lays the window's content out behind the system bars (edge to edge); otherwise
     * the content fits between them again. Does nothing without an activity.
     */
    @JvmStatic
    fun setFullScreen(activity: FragmentActivity?, fullScreen: Boolean) {
        val window = activity?.window ?: return
        WindowCompat.setDecorFitsSystemWindows(window, !fullScreen)
    }
}
