/*
 * Replaces only the top padding, in pixels, and keeps the left, right and bottom padding as they
 * are.
 */
package viewutils

import android.view.View

fun View.setTopPadding(px: Int) = setPadding(paddingLeft, px, paddingRight, paddingBottom)
