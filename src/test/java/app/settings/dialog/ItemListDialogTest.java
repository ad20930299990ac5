/*
 * Shows ItemListDialog with a few DialogItems and checks how each row reflects its subtitle and
 * state, how maxHeight and padding reach the layout, and how a tap is delivered. The main looper
 * is paused, so idle advances virtual time: idle(0) runs the pending work that builds the rows,
 * and stepping 249 then 1 ms pins the tap delay at 250 ms. The listener records each tap as
 * "position:title" in picked, which starts empty for each test.
 */
package app.settings.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qingying.videoeditor.videocreator.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListDialogTest {

    private static DialogItem item(String title, String subtitleTwo, DialogItem.ItemState state) {
        DialogItem item = new DialogItem();
        item.title = title;
        item.subtitleTwo = subtitleTwo;
        item.state = state;
        return item;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> picked = new ArrayList<>();

    private ItemListDialog dialog(List<DialogItem> items) {
        ItemListDialog dialog = new ItemListDialog(new DialogOption(), activity);
        dialog.items = items;
        dialog.itemLayout = R.layout.vids_dialog_list_item_layout;
        dialog.listener = (view, position, item) -> picked.add(position + ":" + item.title);
        return dialog;
    }

    @Test
    public void rowsShowTheirStateAndATapActsAfter250msThenDismisses() {
        ItemListDialog dialog = dialog(Arrays.asList(item("Low", "480p", null),
                item("High", null, DialogItem.ItemState.STATE_SELECTED),
                item("Ultra", "4K", DialogItem.ItemState.STATE_DISABLED)));
        // maxHeight becomes the scroll view's layout height, 300 here.
        dialog.maxHeight = 300;
        dialog.show();
        idle(0);

        assertEquals(3, dialog.list.getChildCount());
        View low = dialog.list.getChildAt(0);
        View high = dialog.list.getChildAt(1);
        View ultra = dialog.list.getChildAt(2);
        // The selected row, at position 1, carries id 1.
        assertEquals(1, high.getId());
        assertEquals("480p", ((TextView) low.findViewById(R.id.item_subhead_two)).getText().toString());
        assertEquals(View.VISIBLE, low.findViewById(R.id.item_subhead_two).getVisibility());
        // Low has only subtitleTwo, so subhead two is shown and subhead one stays gone.
        assertEquals(View.GONE, low.findViewById(R.id.item_subhead_one).getVisibility());
        assertEquals(View.GONE, high.findViewById(R.id.item_subhead_two).getVisibility());
        // A null state is enabled and unselected.
        assertFalse(low.isSelected());
        assertTrue(low.findViewById(R.id.item_name).isEnabled());
        assertTrue(high.isSelected());
        assertFalse(ultra.findViewById(R.id.item_name).isEnabled());
        // The disabled row shows item_illustrate; the plain row does not.
        assertEquals(View.VISIBLE, ultra.findViewById(R.id.item_illustrate).getVisibility());
        assertEquals(View.GONE, low.findViewById(R.id.item_illustrate).getVisibility());
        assertEquals(300, dialog.scrollView.getLayoutParams().height);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.vids_dialog_padding);
        // The container takes the dimension as left padding but has no top padding.
        assertEquals(padding, dialog.container.getPaddingLeft());
        assertEquals(0, dialog.container.getPaddingTop());

        high.performClick();
        // After 249 ms the tap has not reached the listener; one more millisecond delivers
        // position 1 and dismisses the dialog.
        idle(249);
        assertTrue(picked.isEmpty());
        idle(1);
        assertEquals(Arrays.asList("1:High"), picked);
        assertFalse(dialog.isShowing());

        // shown again, it holds each row once
        dialog.show();
        idle(0);
        assertEquals(3, dialog.list.getChildCount());
    }

    @Test
    public void aTapLandingAfterDismissIsIgnoredAndNullItemsShowAnEmptyDialog() {
        ItemListDialog dialog = dialog(Arrays.asList(item("Low", null, null)));
        dialog.show();
        idle(0);
        dialog.list.getChildAt(0).performClick();
        // A dismiss that comes before the 250 ms are up leaves the listener uncalled.
        dialog.dismiss();
        idle(250);
        assertTrue(picked.isEmpty());

        // With null items the dialog still shows, with no rows.
        ItemListDialog empty = dialog(null);
        empty.show();
        idle(0);
        assertTrue(empty.isShowing());
        assertEquals(0, empty.list.getChildCount());
    }
}
