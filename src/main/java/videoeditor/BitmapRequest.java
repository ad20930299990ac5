package videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

/**
 * A Glide bitmap request whose options are open to the caller; each call changes this request.
 * Placeholder and error images are resolved here (Glide would reach for the AppCompat loader).
 */
public class BitmapRequest {
    public Context context;
    public RequestBuilder<Bitmap> builder;
    public RequestOptions requestOptions = new GlideRequestOptions();

    public BitmapRequest(Context context, RequestBuilder<Bitmap> builder) {
        this.context = context;
        this.builder = builder;
    }

    public BitmapRequest load(String path) {
        builder = builder.load(path);
        return this;
    }

    public RequestOptions getMutableOptions() {
        return requestOptions;
    }

    public BitmapRequest placeholder(int resId) {
        requestOptions = requestOptions.placeholder(context.getDrawable(resId));
        return this;
    }

    public BitmapRequest error(int resId) {
        requestOptions = requestOptions.error(context.getDrawable(resId));
        return this;
    }

    public void into(ImageView view) {
        builder.apply(requestOptions).into(view);
    }
}
