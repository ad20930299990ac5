/*
 * Builds an alert dialog whose content is a vertical list of rows, one per item, inflated from
 * itemLayout in show(). Subclasses fill each row through onInflateItem. A row's view id is its
 * position, and clicks are handled 250 ms later, only while the dialog is still attached to the
 * window, before optionally dismissing. Fields such as items, itemLayout, maxHeight and listener
 * must be set before show() to take effect.
 */
package app.settings.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import video.dialog.AlertDialogBuilder;

import com.qingying.videoeditor.videocreator.R;

import video.util.thread.ThreadUtils;

import app.util.Logger;

import java.util.List;

public abstract class SettingsListDialog<T> extends AlertDialogBuilder {

    /**
     * Layout resource inflated for every row; needs to be set whenever items is non-null.
     */
    public int itemLayout;
    public List<T> items;
    /**
     * A value of 0 or less leaves the scroll view's height and the container padding untouched.
     */
    public int maxHeight;
    public OnItemClickListener<T> listener;
    public boolean dismissOnSelect = true;

    public final ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Kept in step with the window by onAttachedToWindow and onDetachedFromWindow; the delayed
     * click handler reads it.
     */
    public boolean attached = false;
    public LinearLayout list;

    public SettingsListDialog(Context context) {
        super(context);

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        setCustomView(list);
        setDialogCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        if (items != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The delay runs after the tap; if the dialog has been detached meanwhile, the
            // listener is not called and nothing is dismissed.
            final View.OnClickListener clickListener = v ->
                    ThreadUtils.runDelayed(() -> {
                        if (attached) {
                            if (listener != null) {
                                listener.onItemClick(v, v.getId(), items.get(v.getId()));
                            }

                            if (dismissOnSelect) {
                                dismiss();
                            }
                        } else {
                            Logger.log("sld", "SettingsListDialog has been detached from window");
                        }
                    }, 250L);
            // Rows of an earlier show() are cleared first.
            list.removeAllViews();
            for (int i = 0; i < items.size(); i++) {
                View item = inflater.inflate(itemLayout, null);
                // The id doubles as the index into items that the click handler reads back.
                item.setId(i);
                item.setOnClickListener(clickListener);
                list.addView(item, itemParams);
                onInflateItem(i, item);
            }

            if (maxHeight > 0) {
                scrollView.getLayoutParams().height = maxHeight;
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.vids_dialog_padding);
                container.setPadding(padding, 0, padding, padding);
            }
        }

        // Runs even when items is null, showing the dialog with an empty list.
        super.show();
    }

    /**
     * Fills the inflated view of the item at the given position.
     */
    protected abstract void onInflateItem(int position, View item);

    @Override
    public void onAttachedToWindow() {
        this.attached = true;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        this.attached = false;
        super.onDetachedFromWindow();
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, int position, T item);
    }
}
