package app.muxer;

public interface HandlerCallback {
}
