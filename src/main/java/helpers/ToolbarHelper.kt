/*
 * Two overloads set a toolbar's subtitle: one from text, one from a string resource id that the
 * toolbar resolves.
 */
package helpers

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

/** Toolbar subtitle setters. */
object ToolbarHelper {

    @JvmStatic
    fun setSubtitle(toolbar: Toolbar, subtitle: String) {
        toolbar.subtitle = subtitle
    }

    @JvmStatic
    fun setSubtitle(toolbar: Toolbar, @StringRes subtitle: Int) {
        toolbar.setSubtitle(subtitle)
    }
}
