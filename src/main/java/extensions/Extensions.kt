package extensions

import android.view.View

/** Hides the view without keeping its space (GONE). */
fun View.hide() {
    visibility = View.GONE
}

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

fun Any?.isNotNull(): Boolean = this != null
