/*
 * Converts dp to pixels by the display density and rounds the result; for example, 3 dp at density
 * 2.625 gives 7.875, which rounds to 8 px.
 */
package utils

import android.content.Context

object DimensionUtils {
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)
}
