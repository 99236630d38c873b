package app.basket.products

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupWindow
import com.dorsatix.android.district.R
import utils.PriceFormatter

object WeightPopup {

    /**
     * Shows under [anchor] the weight in kg of the entry [entryKey] of the basket [basketKey]; the
     * save button sets the weight typed.
     */
    fun createPopup(context: Context, entryKey: String, basketKey: String, anchor: View): PopupWindow {
        val basket = Basket.get(basketKey)
        val view = LayoutInflater.from(context).inflate(R.layout.popup_weight, null)
        val input = view.findViewById<EditText>(R.id.weightInput)
        basket.findEntry(entryKey)?.let { input.setText(PriceFormatter.formatNumber(it.quantity)) }
        return PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            view.findViewById<View>(R.id.weightSaveButton).setOnClickListener {
                input.text.toString().replace(',', '.').toFloatOrNull()?.let { basket.setWeight(entryKey, it) }
                dismiss()
            }
            showAsDropDown(anchor)
        }
    }
}
