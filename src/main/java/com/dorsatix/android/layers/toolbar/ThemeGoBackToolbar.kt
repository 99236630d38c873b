/*
 * A Toolbar subclass with the two-argument constructor; it adds no behaviour of its own.
 */
package com.dorsatix.android.layers.toolbar

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

class ThemeGoBackToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Toolbar(context, attrs)
