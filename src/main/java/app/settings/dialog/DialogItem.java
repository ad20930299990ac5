/*
 * Holds one row of an ItemListDialog: a title, up to three optional subtitles and a state that
 * picks the selected, unselected or disabled look.
 */
package app.settings.dialog;

public class DialogItem {
    public String title;
    public String subtitleOne;
    public String subtitleTwo;
    public String subtitleThree;
    public ItemState state;
    public enum ItemState{
        STATE_SELECTED,
        STATE_UNSELECTED,
        STATE_DISABLED
    }
}
