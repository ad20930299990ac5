package video.editor.app.common.base.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class StatusBarUtils {

    /** Colours the status bar; darkIcons asks for dark icons on a light bar. */
    public static void setStatusBarColor(Activity activity, int color, boolean darkIcons) {
        activity.getWindow().setStatusBarColor(color);
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(darkIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Lets the window draw the status bar background in the colour set above. */
    public static void initStatusBar(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }
}
