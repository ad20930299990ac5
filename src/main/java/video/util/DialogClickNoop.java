package video.util;

import android.content.DialogInterface;

/**
 * A button that only closes its dialog.
 */
public class DialogClickNoop implements DialogInterface.OnClickListener {
    public static final DialogClickNoop INSTANCE = new DialogClickNoop();

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
