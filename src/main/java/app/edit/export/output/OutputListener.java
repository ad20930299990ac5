/*
 * An empty interface that declares no methods, so implementing it adds none.
 */
package app.edit.export.output;

public interface OutputListener {
}
