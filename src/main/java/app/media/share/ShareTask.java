package app.media.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.media.util.MediaFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares files with other apps through the system share sheet; share() may run off the main thread.
 */
public class ShareTask {
    public Context context;
    /** true: the system chooser is shown even when a default app is set. */
    public boolean showDialog = true;
    /** 0 = video, else image. */
    public int shareType;
    public List<String> paths;
    public ShareCompressListener listener;

    public interface ShareCompressListener {
    }

    public ShareTask(Context context) {
        this.context = context;
    }

    public void share() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            Uri uri = MediaFileUtil.getShareUri(context, null, new File(path));
            if (uri != null) {
                uris.add(uri);
            }
        }
        if (uris.isEmpty()) {
            return;
        }
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType(shareType == 0 ? "video/*" : "image/*");
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent start = showDialog ? Intent.createChooser(intent, null) : intent;
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }
}
