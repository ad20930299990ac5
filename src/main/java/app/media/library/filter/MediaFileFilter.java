package app.media.library.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Mode 0 accepts the videos of the app's folders (.mp4).
 */
public class MediaFileFilter implements FileFilter {
    public int mode;

    public MediaFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean accept(File file) {
        return mode == 0 && file.getName().toLowerCase().endsWith(".mp4");
    }
}
