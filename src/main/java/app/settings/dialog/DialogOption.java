/*
 * Plain holder for a settings dialog's configuration; enabled starts true and the listener
 * receives DialogItem clicks.
 */
package app.settings.dialog;

import java.util.List;

public class DialogOption {
    public String title;
    public int titleRes;
    public List<String> values;
    public String subtitle;
    public List<String[]> extras;
    public int descriptionRes;
    public List<String> tags;
    public boolean enabled = true;
    public SettingsListDialog.OnItemClickListener<DialogItem> listener;
}
