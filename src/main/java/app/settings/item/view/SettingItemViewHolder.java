/*
 * Holds the views of one settings row and copies a SettingItem onto them in bind(). Message and
 * version lines are hidden when their text is null or empty, the dot and divider follow their
 * flags, and interactive decides whether the row can take focus and clicks.
 */
package app.settings.item.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.settings.item.model.SettingItem;

import com.qingying.videoeditor.videocreator.R;

public class SettingItemViewHolder extends SettingViewHolder {

    public ImageView icon;
    public View dot;
    public TextView titleView;
    public TextView messageView;
    public TextView versionView;
    public View lineView;

    public SettingItemViewHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.setting_item_icon);
        dot = itemView.findViewById(R.id.setting_item_dot);
        titleView = itemView.findViewById(R.id.setting_item_title);
        messageView = itemView.findViewById(R.id.setting_item_message);
        versionView = itemView.findViewById(R.id.setting_item_version);
        lineView = itemView.findViewById(R.id.setting_item_line);
    }

    public void bind(SettingItem item) {
        // Resets all fields on every bind because RecyclerView reuses holders across positions.
        itemView.setBackgroundResource(item.background);

        icon.setImageResource(item.icon);

        titleView.setText(item.title);

        // Null or empty text hides the line with GONE, so it takes no space.
        messageView.setVisibility(TextUtils.isEmpty(item.message) ? View.GONE : View.VISIBLE);
        messageView.setText(item.message);

        versionView.setVisibility(TextUtils.isEmpty(item.version) ? View.GONE : View.VISIBLE);
        versionView.setText(item.version);

        // Set before setClickable, which setOnClickListener would otherwise turn back on.
        if (item.clickListener != null) {
            itemView.setOnClickListener(item.clickListener);
        }
        // Runs after any listener is attached, so a non-interactive item ends up not clickable
        // even with a listener.
        itemView.setFocusable(item.interactive);
        itemView.setClickable(item.interactive);

        dot.setVisibility(item.showDot ? View.VISIBLE : View.GONE);

        lineView.setVisibility(item.showLine ? View.VISIBLE : View.GONE);
    }
}
