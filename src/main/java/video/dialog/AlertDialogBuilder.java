package video.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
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
        setContentView(R.layout.vids_alert_dialog_layout);
        container = findViewById(R.id.dialog_container);
        scrollView = findViewById(R.id.dialog_scroll_view);
    }

    public void setCustomView(View view) {
        scrollView.removeAllViews();
        scrollView.addView(view);
    }

    public void setDialogCancelable(boolean cancelable) {
        setCancelable(cancelable);
    }
}
