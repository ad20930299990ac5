/*
 * Callback that receives the position of a selected entry.
 */
package app.settings.item;

public interface OnSelectListener {
    void onSelected(int position);
}
