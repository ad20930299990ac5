/*
 * Binds three SettingItem rows through SettingsAdapter into a real RecyclerView and checks which
 * child views each item's fields show or hide, how a row click reaches the item's clickListener,
 * and that a non-interactive row takes no clicks. A second test checks that onCreateViewHolder
 * rejects an unknown view type with a message naming it.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.settings.item.model.SettingItem;

import com.qingying.videoeditor.videocreator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {

    @Test
    public void rowsShowTheirItemsAndANonInteractiveRowStaysUnclickable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> clicked = new ArrayList<>();
        SettingItem about = new SettingItem(1);
        about.title = "About";
        about.version = "1.0";
        about.showDot = true;
        // clicked::add records the view the listener receives, so the click assertion can check
        // that it is the row itself.
        about.clickListener = clicked::add;
        SettingItem rate = new SettingItem(2);
        rate.title = "Rate";
        rate.message = "Tell us";
        rate.clickListener = clicked::add;
        // setInteractive returns the item, so the flag is set in the same expression that creates
        // it.
        SettingItem info = new SettingItem(3).setInteractive(false);
        info.title = "Info";
        info.showLine = false;
        info.clickListener = clicked::add;

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new SettingsAdapter(activity, Arrays.asList(about, rate, info), null));
        activity.setContentView(list);
        // An explicit measure and layout make the RecyclerView create and bind its children; at
        // 800 px high all three rows fit, so each one is a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        View third = list.getChildAt(2);
        assertEquals("About", ((TextView) first.findViewById(R.id.setting_item_title)).getText().toString());
        // About has a version and no message, so message is gone while version and dot show; Rate
        // has only a message, the reverse.
        assertEquals(View.GONE, first.findViewById(R.id.setting_item_message).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.setting_item_version).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.setting_item_dot).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.setting_item_message).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.setting_item_version).getVisibility());
        // showLine false hides the setting_item_line view of the Info row.
        assertEquals(View.GONE, third.findViewById(R.id.setting_item_line).getVisibility());

        assertTrue(second.isClickable());
        second.performClick();
        assertEquals(Arrays.asList(second), clicked);
        // The listener is set too, yet the row must stay neither clickable nor focusable.
        assertFalse(third.isClickable());
        assertFalse(third.isFocusable());
    }

    @Test
    public void anUnknownKindFailsAtCreation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsAdapter adapter = new SettingsAdapter(activity, new ArrayList<>(), null);
        // The adapter is empty, so the failure comes from the view type alone, and the message
        // carries that number.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> adapter.onCreateViewHolder(new FrameLayout(activity), 2));
        assertEquals("Unknown type: 2", e.getMessage());
    }
}
