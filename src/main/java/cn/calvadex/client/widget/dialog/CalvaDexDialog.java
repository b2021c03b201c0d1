/*
 * Builds the app's dialog from a layout with a title, a message and two buttons. Builder collects
 * the texts and click listeners, resolving resource ids to strings at once, and create sets the
 * layout on a new dialog and fills it. A button with no text is hidden. A button with text but no
 * listener just dismisses the dialog, while a given listener is called instead and is left to
 * dismiss it itself.
 */
package cn.calvadex.client.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.calvadex.client.R;

/**
 * The app's two-button dialog: title, message, a negative and a positive button.
 */
public class CalvaDexDialog extends Dialog {

    public CalvaDexDialog(Context context) {
        super(context, R.style.CalvaDexDialog);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence negativeText;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int title) {
            // The int overloads take string resource ids and delegate to the String forms, so both
            // paths set the same fields.
            return setTitle(context.getString(title));
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(context.getString(message));
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(text), listener);
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(text), listener);
        }

        public CalvaDexDialog create() {
            final CalvaDexDialog dialog = new CalvaDexDialog(context);
            // The content view must be set before the lookups below, which search this layout; a
            // title or message never set is shown as empty text.
            dialog.setContentView(R.layout.dialog_calvadex);
            ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.tv_message)).setText(message);
            button(dialog, R.id.btn_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            button(dialog, R.id.btn_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            return dialog;
        }

        private static void button(final CalvaDexDialog dialog, int id, CharSequence text,
                                   final DialogInterface.OnClickListener listener, final int which) {
            Button button = dialog.findViewById(id);
            // Without text the button is gone from the layout, so a dialog built with one button
            // shows only that one.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            // The listener gets the dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE, as with a
            // standard dialog, and the dialog stays open unless the listener dismisses it.
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            });
        }
    }
}
