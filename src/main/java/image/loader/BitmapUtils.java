/*
 * Pairs a Context with Glide's RequestManager for it and hands out BitmapRequest objects that wrap
 * Glide's bitmap request builder; with makes a new instance on every call.
 */
package image.loader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import videoeditor.BitmapRequest;

/**
 * Image loading entry: Glide's request manager for a Context.
 */
public class BitmapUtils {
    public Context context;
    public RequestManager requestManager;

    public static BitmapUtils with(Context context) {
        BitmapUtils utils = new BitmapUtils();
        utils.context = context;
        utils.requestManager = Glide.with(context);
        return utils;
    }

    public BitmapRequest asBitmap() {
        return new BitmapRequest(context, requestManager.asBitmap());
    }
}
