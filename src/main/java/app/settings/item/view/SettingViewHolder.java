package app.settings.item.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base for settings rows; adds nothing to RecyclerView.ViewHolder.
 */
public abstract class SettingViewHolder extends RecyclerView.ViewHolder {

    /**
     * Default constructor.
     *
     * @param itemView The {@link View} for this ViewHolder.
     */
    public SettingViewHolder(View itemView) {
        super(itemView);
    }
}
