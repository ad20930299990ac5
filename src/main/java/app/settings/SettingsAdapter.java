/*
 * Feeds a list of SettingItem models to a RecyclerView: each item's kind is its view type, only
 * KIND_NORMAL_ITEM rows are inflated, into SettingItemViewHolder, and binding is delegated to that
 * holder's bind().
 */
package app.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.settings.item.model.SettingItem;
import app.settings.item.view.SettingItemViewHolder;

import com.qingying.videoeditor.videocreator.R;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {

    public List<SettingItem> items;
    public LayoutInflater inflater;

    public SettingsAdapter(Context context, List<SettingItem> items, SparseArray<SettingItem> configs) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).kind;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Any other kind throws, so every item in the list must carry KIND_NORMAL_ITEM.
        if (type == SettingItem.KIND_NORMAL_ITEM) {
            View view = inflater.inflate(R.layout.vids_setting_item_layout, viewGroup, false);
            return new SettingItemViewHolder(view);
        } else {
            throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SettingItemViewHolder) holder).bind(items.get(position));
    }
}
