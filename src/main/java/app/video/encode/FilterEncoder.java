/*
 * Declares an empty class with no members or behaviour.
 */
package app.video.encode;

public class FilterEncoder {
}
