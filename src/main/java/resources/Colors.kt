/*
 * Reads a color resource as a color int, through ContextCompat across platform versions.
 */
package resources

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun getColorCompat(context: Context, @ColorRes res: Int): Int = ContextCompat.getColor(context, res)
