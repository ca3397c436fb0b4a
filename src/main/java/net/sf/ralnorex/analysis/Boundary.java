package net.sf.ralnorex.analysis;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An abstract boundary in terms of triangles, edges and vertices. The atoms - arcs,
 * spheres, circles, toroids etc. - are abstracted away. In general, a molecular
 * surface is an aggregation of closed and open boundaries.
 */
public class Boundary {
    /**
     * Shared instance with empty lists and a probe radius of 0, returned for regions that have no
     * cells.
     */
    private static final Boundary EMPTY = new Boundary(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), 0.0);

    private final List<BTriangle> triangles;
    private final List<BEdge> edges;
    private final List<BVertex> vertices;
    private final double probeRadius;

    /**
     * Constructs a boundary.
     */
    Boundary(List<BTriangle> t, List<BEdge> e, List<BVertex> v, double probeRadius) {
        // The lists are stored as given, not copied, and the getters return them directly.
        triangles = t;
        edges = e;
        vertices = v;
        this.probeRadius = probeRadius;
    }

    public double getProbeRadius() {
        return probeRadius;
    }

    /**
     * Returns the triangles this boundary consists of.
     *
     * @return the triangles this boundary consists of
     */
    public List<BTriangle> getTriangles() {
        return triangles;
    }

    /**
     * Returns the edges this boundary consists of.
     *
     * @return the edges this boundary consists of
     */
    public Collection<BEdge> getEdges() {
        return edges;
    }

    public Collection<BVertex> getVertices() {
        return vertices;
    }

    public static Boundary emptyBoundary() {
        return EMPTY;
    }
}
