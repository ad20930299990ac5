package app.render.state;

/**
 * pooled
 */

public interface Poolable<T> {

}
