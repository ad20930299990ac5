/*
 * Declares an empty interface that asks nothing of implementers.
 */
package audio.resample;

public interface AudioFilter {
}
