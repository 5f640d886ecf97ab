package app.ui

import android.view.View

/**
 * GONE, unlike INVISIBLE, also gives up the view's layout space.
 */
fun View.setGone() {
    visibility = View.GONE
}

/**
 * Checks if the view is visible or not.
 *
 * @return - true if the view is visible or not.
 */
val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * False hides with GONE, never INVISIBLE.
 */
fun View.setShown(shown: Boolean) {
    if (shown)
        show()
    else
        setGone()
}
