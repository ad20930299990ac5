/*
 * Builds a dialog from vids_alert_dialog_layout whose scrolling body holds one view supplied by
 * the caller. The nested Builder collects the body view, the button texts and listeners, the
 * cancel settings and a dismiss listener in fields. show creates a new dialog on each call, fills
 * the body, appends a right-aligned row of up to two buttons to container, applies the settings
 * and shows it.
 */
package video.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.qingying.videoeditor.videocreator.R;

/**
 * A dialog whose body scrolls: the custom view sits in scrollView, inside the padded container.
 */
public class AlertDialogBuilder extends Dialog {

    public LinearLayout container;
    public ScrollView scrollView;

    public AlertDialogBuilder(Context context) {
        super(context);
        // The content view is set first so that the findViewById lookups below can find the
        // container and the scroll view.
        setContentView(R.layout.vids_alert_dialog_layout);
        container = findViewById(R.id.dialog_container);
        scrollView = findViewById(R.id.dialog_scroll_view);
    }

    public void setCustomView(View view) {
        // A ScrollView takes a single child, so the previous body is removed before the new view
        // is added.
        scrollView.removeAllViews();
        scrollView.addView(view);
    }

    public void setDialogCancelable(boolean cancelable) {
        setCancelable(cancelable);
    }

    /**
     * The dialog's settings as fields. show() builds the dialog with the buttons in a row under
     * the body; a button tap calls its listener, then closes the dialog.
     */
    public static class Builder {
        public Context context;
        public View view;
        public boolean cancelable = true;
        public boolean canceledOnTouchOutside = true;
        public DialogInterface.OnDismissListener onDismissListener;
        public int positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public int negativeText;
        public DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            positiveText = textRes;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            negativeText = textRes;
            negativeListener = listener;
            return this;
        }

        public AlertDialogBuilder show() {
            AlertDialogBuilder dialog = new AlertDialogBuilder(context);
            dialog.setCustomView(view);
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            // Negative is added before positive, so with END gravity the positive button ends up
            // rightmost.
            addButton(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            dialog.container.addView(buttons);
            // Touch-outside first: Dialog makes a dialog cancelable again when it is turned on.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setDialogCancelable(cancelable);
            dialog.setOnDismissListener(onDismissListener);
            dialog.show();
            return dialog;
        }

        public void addButton(AlertDialogBuilder dialog, LinearLayout row, int textRes, DialogInterface.OnClickListener listener, int which) {
            // A text resource of 0 means no button of this kind is added.
            if (textRes == 0) {
                return;
            }
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(textRes);
            button.setOnClickListener(v -> {
                // The listener gets the dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE, and runs
                // before the dismiss, so the dialog is still open while it runs.
                listener.onClick(dialog, which);
                dialog.dismiss();
            });
            row.addView(button);
        }
    }
}
