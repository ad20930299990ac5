/*
 * Renders DialogItem rows for the list dialog built by SettingsListDialog, which inflates a row
 * per item and calls onInflateItem for each. Each subtitle view is shown only when its text is
 * non-empty, and the row's state either disables the whole row tree and reveals an explanatory
 * view, or marks the row selected or not. setItemsEnabled walks the view tree recursively so every
 * nested child is disabled too.
 */
package app.settings.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qingying.videoeditor.videocreator.R;

/**
 * 支持Item enable的对话框。
 */
public class ItemListDialog extends SettingsListDialog<DialogItem> {

    public ItemListDialog(DialogOption option, Context context) {
        super(context);
    }

    @Override
    protected void onInflateItem(int position, View item) {
        // items is the superclass list, read by position; show() only calls this with indices
        // inside it.
        DialogItem dialogItem = items.get(position);
        TextView nameView = item.findViewById(R.id.item_name);
        TextView subheadOneView = item.findViewById(R.id.item_subhead_one);
        TextView subheadTwoView = item.findViewById(R.id.item_subhead_two);
        TextView subheadThreeView = item.findViewById(R.id.item_subhead_three);
        nameView.setText(dialogItem.title);
        // Views are only made visible here, never hidden, so a subtitle stays at the layout's
        // default visibility when its text is null or empty.
        if (!TextUtils.isEmpty(dialogItem.subtitleOne)) {
            subheadOneView.setVisibility(View.VISIBLE);
            subheadOneView.setText(dialogItem.subtitleOne);
        }
        if (!TextUtils.isEmpty(dialogItem.subtitleTwo)) {
            subheadTwoView.setVisibility(View.VISIBLE);
            subheadTwoView.setText(dialogItem.subtitleTwo);
        }
        if (!TextUtils.isEmpty(dialogItem.subtitleThree)) {
            subheadThreeView.setVisibility(View.VISIBLE);
            subheadThreeView.setText(dialogItem.subtitleThree);
        }

        // A disabled row never gets setSelected, so its selected state stays as inflated.
        if (dialogItem.state == DialogItem.ItemState.STATE_DISABLED) {
            setItemsEnabled(item, false);
            item.findViewById(R.id.item_illustrate).setVisibility(View.VISIBLE);
        } else {
            item.setSelected(dialogItem.state == DialogItem.ItemState.STATE_SELECTED);
        }
    }

    /**
     * Applies enabled to view and every descendant, recursing into nested groups; a null view is
     * ignored.
     */
    public final void setItemsEnabled(View view, boolean enabled) {
        if (view == null) return;

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            viewGroup.setEnabled(enabled);

            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                if (viewGroup.getChildAt(idx) instanceof ViewGroup) {
                    setItemsEnabled(viewGroup.getChildAt(idx), enabled);
                } else {
                    viewGroup.getChildAt(idx).setEnabled(enabled);
                }
            }
        } else {
            view.setEnabled(enabled);
        }
    }
}
