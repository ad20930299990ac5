/*
 * Model for one settings row as bound by SettingItemViewHolder; the constructor always sets kind
 * to KIND_NORMAL_ITEM, the only kind SettingsAdapter can inflate.
 */
package app.settings.item.model;

import android.view.View;

import com.qingying.videoeditor.videocreator.R;

public class SettingItem {

    public static final int KIND_NORMAL_ITEM = 0x01;

    public final int kind;
    public final int id;

    /**
     * A color resource id, passed to setBackgroundResource when bound.
     */
    public int background = R.color.vids_white;

    public int icon;
    public String title;
    public String message;
    public String version;
    public boolean showDot;
    public boolean showLine = true;
    public boolean interactive = true;
    public View.OnClickListener clickListener;

    public SettingItem(int id) {
        this.id = id;
        this.kind = KIND_NORMAL_ITEM;
    }

    /**
     * Returns this so calls can be chained after construction.
     */
    public SettingItem setInteractive(boolean interactive) {
        this.interactive = interactive;
        return this;
    }
}
