package com.dorsatix.android.layers.toolbar

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.dorsatix.android.district.R

/** Toolbar back arrow: a tap goes back in its activity unless another listener is set. */
class ToolbarBackButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(context, attrs) {

    init {
        if (drawable == null) setImageResource(R.drawable.abc_ic_ab_back_material)
        setOnClickListener {
            var base = context
            while (base is ContextWrapper && base !is Activity) base = base.baseContext
            (base as? Activity)?.onBackPressed()
        }
    }
}
