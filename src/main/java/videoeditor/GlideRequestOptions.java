package videoeditor;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type of BitmapRequest.
 */
public class GlideRequestOptions extends RequestOptions {
}
