/*
 * Marker type with no members, implemented by FilterGroup and FilterPipeline.
 */
package app.gpu.filter;

public interface FilterNode {

}
