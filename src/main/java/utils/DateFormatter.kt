package utils

import android.content.Context
import com.dorsatix.android.district.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    /**
     * A post's date, for example 1 Mar 2024, 14:05.
     */
    fun formatDate(ms: Long): String = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ms))

    /**
     * Under a kilometre in whole metres, beyond it in kilometres with one decimal.
     */
    fun formatDistance(context: Context, metres: Float): String =
        if (metres < 1000f) context.getString(R.string.distance_m, Math.round(metres))
        else context.getString(R.string.distance_km, metres / 1000f)

    /**
     * A birth date as the API sends it (yyyy-MM-dd); null when it can't be read.
     */
    fun parse(birthDate: String): Date? = try {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthDate)
    } catch (e: java.text.ParseException) {
        null
    }
}
