/*
 * Identifiable type that Triangulation resolves to its Vertex by ID.
 */
package net.sf.ralnorex.structure;

public interface VertexHandle extends Identifiable {
}
