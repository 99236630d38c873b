/*
 * Chains AlertDialog.Builder setters that take string resource ids, each returning this wrapper,
 * and ends with show(), which builds and displays the dialog at once; button callbacks get the
 * dialog but not which button was pressed.
 */
package dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

class AlertDialogBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)

    fun title(@StringRes res: Int) = apply { builder.setTitle(res) }

    fun message(@StringRes res: Int) = apply { builder.setMessage(res) }

    fun positiveButton(@StringRes res: Int, onClick: (DialogInterface) -> Unit) = apply { builder.setPositiveButton(res) { dialog, _ -> onClick(dialog) } }

    fun negativeButton(@StringRes res: Int, onClick: (DialogInterface) -> Unit) = apply { builder.setNegativeButton(res) { dialog, _ -> onClick(dialog) } }

    fun show(): AlertDialog = builder.show()
}
