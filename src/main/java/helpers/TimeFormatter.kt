package helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats times of day. */
object TimeFormatter {

    /** The time of day of an epoch-ms time, like "09:41 AM", in the default locale and time zone. */
    @JvmStatic
    fun formatTime(time: Long): String = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(time))
}
