/*
 * Error listener that turns every reported error into a RuntimeException whose fixed text does not
 * include the reported message.
 */
package app.video.encode;

import app.gpu.filter.ErrorListener;

public class MagicFilterErrorHandler implements ErrorListener {

    public MagicFilterErrorHandler(FilterEncoder encoder) {}

    @Override
    public void onError(String message) {
        throw new RuntimeException("magic filter error");
    }
}
