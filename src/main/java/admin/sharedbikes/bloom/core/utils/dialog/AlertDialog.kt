package admin.sharedbikes.bloom.core.utils.dialog

import admin.sharedbikes.bloom.R
import android.content.Context
import android.content.DialogInterface

class AlertDialog(private val context: Context) {

    /**
     * The dialog is built once with the Bloom style. Every with* call changes this one instance
     * and returns this, so calls chain, and a later call for the same field or button replaces the
     * earlier one.
     */
    private val alertDialog: android.support.v7.app.AlertDialog =
        android.support.v7.app.AlertDialog.Builder(context, R.style.BloomAlertDialogStyle).create()

    /**
     * Passing false stops the back key and outside touches from dismissing the dialog, so a button
     * must close it.
     */
    fun setCancelable(canCancel: Boolean): AlertDialog {
        alertDialog.setCancelable(canCancel)
        return this
    }

    fun withTitle(title: String): AlertDialog {
        alertDialog.setTitle(title)
        return this
    }

    fun withTitle(titleResId: Int): AlertDialog {
        alertDialog.setTitle(titleResId)
        return this
    }

    /**
     * Resource-id overloads resolve the text through the stored context, then pass it to the
     * String overload.
     */
    fun withMessage(messageResId: Int): AlertDialog = withMessage(context.getString(messageResId))

    fun withMessage(message: String): AlertDialog {
        alertDialog.setMessage(message)
        return this
    }

    /**
     * A null listener still shows the button. Tapping it only dismisses the dialog.
     */
    fun withPositiveButton(text: String, onClick: DialogInterface.OnClickListener?): AlertDialog {
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, onClick)
        return this
    }

    fun withPositiveButton(textResId: Int, onClick: DialogInterface.OnClickListener?): AlertDialog =
        withPositiveButton(context.getString(textResId), onClick)

    fun withNegativeButton(text: String, onClick: DialogInterface.OnClickListener?): AlertDialog {
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, onClick)
        return this
    }

    fun withNegativeButton(textResId: Int, onClick: DialogInterface.OnClickListener?): AlertDialog {
        return withNegativeButton(context.getString(textResId), onClick)
    }

    fun show() {
        alertDialog.show()
    }

    companion object {

        /**
         * @param context The context for alertdialog. In most cases it is Activity.
         * @return An 'AlertDialog' instance to chain builder pattern onto.
         */
        fun newInstance(context: Context): AlertDialog = AlertDialog(context)

        /**
         * @param context The context for alertdialog. In most cases it is Activity.
         * @param message The string resource id of the message to be shown.
         * @return An 'AlertDialog' instance to chain builder pattern onto.
         */
        fun newInstance(context: Context, message: Int): AlertDialog {
            // The message id is turned into text at once, so context must be able to resolve
            // resources here.
            return AlertDialog(context).withMessage(context.getString(message))
        }

        /**
         * @param context The context for alertdialog. In most cases it is Activity.
         * @param message The message to be shown. Refrain from giving StringResId
         * @return An 'AlertDialog' instance to chain builder pattern onto.
         */
        fun newInstance(context: Context, message: String): AlertDialog {
            return AlertDialog(context).withMessage(message)
        }
    }
}
