/*
 * Stand-in for the Android support library's alert dialog and its builder, under the obfuscated
 * names the callers use (own code written from the callers): the dialog is the framework's
 * AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /**
     * Builder of the dialog.
     */
    public static class a {
        private final Context context;
        private String message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private View view;
        private boolean cancelable;

        public a(Context context) {
            this.context = context;
        }

        /**
         * Makes the dialog cancelable (back key, touch outside).
         */
        public a a() {
            cancelable = true;
            return this;
        }

        /**
         * Sets the OK button.
         */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /**
         * Sets the listener told when the dialog is cancelled.
         */
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /**
         * Sets the custom view shown in the dialog.
         */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /**
         * Sets the message.
         */
        public a b(String message) {
            this.message = message;
            return this;
        }

        /**
         * Sets the Cancel button.
         */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /**
         * Creates the dialog without showing it.
         */
        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            if (cancelable) {
                dialog.setCancelable(true);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
