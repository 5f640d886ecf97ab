package app.ui

import android.content.Context
import android.widget.Toast

/**
 * Shows a simple toast message with the given length.
 *
 * @param text     the text to display.
 * @param duration the duration. Can be [Toast.LENGTH_SHORT] or [Toast.LENGTH_LONG].
 */
fun Context.showToast(text: CharSequence, duration: Int = 0) {
    // The default duration 0 is Toast.LENGTH_SHORT. Toasts need a thread with a Looper, usually
    // the main thread.
    Toast.makeText(this, text, duration).show()
}

/**
 * Shows a simple toast message with the given length. A string resource is used
 * for the text.
 *
 * @param resId    the string resource identifier.
 * @param duration the duration. Can be [Toast.LENGTH_SHORT] or [Toast.LENGTH_LONG].
 */
fun Context.showToastResId(resId: Int, duration: Int = 0) {
    // resId must name a string resource, or makeText throws Resources.NotFoundException.
    Toast.makeText(this, resId, duration).show()
}
