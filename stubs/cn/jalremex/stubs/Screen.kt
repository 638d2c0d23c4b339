// The host's part: Robolectric plays the TV's screen and remote. These read what the screen shows
// (the activity and any dialog on it) and press its buttons, for the start and the screen tests.
package cn.jalremex.stubs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

fun showingDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

/** The visible views of a window, depth first. */
fun views(root: View): List<View> = if (root.visibility != View.VISIBLE) emptyList()
    else listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }.filter(String::isNotBlank)

/** Presses the button with this text, on the newest dialog first, then lets the app's work finish. */
fun click(activity: Activity, text: String) {
    val windows = showingDialogs().reversed().map { it.window!!.decorView } + activity.window.decorView
    val button = windows.firstNotNullOfOrNull { window -> views(window).firstOrNull { it is TextView && it.text.toString() == text } }
        ?: error("屏幕上没有「$text」")
    button.performClick()
    settle()
}

/** Runs the UI thread until no progress dialog is left, that is until the app's background work is done. */
fun settle() {
    val deadline = System.currentTimeMillis() + 200_000
    do {
        ShadowLooper.idleMainLooper()
        val busy = showingDialogs().any { dialog -> views(dialog.window!!.decorView).any { it is ProgressBar } }
        if (busy) Thread.sleep(20)
    } while (busy && System.currentTimeMillis() < deadline)
}
