/*
 * Receives a text description of a failure, such as framebuffer creation.
 */
package app.gpu.filter;

public interface ErrorListener {

    void onError(String error);
}
