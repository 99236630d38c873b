/*
 * Opens a focusable drop-down popup for editing the weight of one basket entry.
 */
package app.basket.products

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.PopupWindow
import com.dorsatix.android.district.R
import utils.PriceFormatter

object WeightPopup {

    /** Shows under [anchor] the weight in kg of the basket's entry [entryKey], to type another. */
    fun createPopup(context: Context, entryKey: String, basketKey: String, anchor: View): PopupWindow {
        val basket = Basket.get(basketKey)
        val view = LayoutInflater.from(context).inflate(R.layout.popup_weight, null)
        val input = view.findViewById<EditText>(R.id.weightInput)
        // The field starts empty when no entry has that key.
        basket.findEntry(entryKey)?.let { input.setText(PriceFormatter.formatNumber(it.quantity)) }
        // The last argument makes the popup focusable, so its field can take typing.
        return PopupWindow(view, WRAP_CONTENT, WRAP_CONTENT, true).apply {
            view.findViewById<View>(R.id.weightSaveButton).setOnClickListener {
                // A comma decimal separator is accepted, so "1,5" becomes 1.5. Text that does not
                // parse changes nothing, but the popup still closes.
                input.text.toString().replace(',', '.').toFloatOrNull()?.let { basket.setWeight(entryKey, it) }
                dismiss()
            }
            showAsDropDown(anchor)
        }
    }
}
