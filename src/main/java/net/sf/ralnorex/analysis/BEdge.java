package net.sf.ralnorex.analysis;

import java.util.Objects;

import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.util.Vectors;

/**
 * A boundary edge defined by two vertices and two boundary triangles.
 */
public class BEdge {
    private final BVertex v0, v1;
    private final BTriangle t0, t1;
    
    /**
     * Stays null until setTorusClipPlaneNormal is called; isConvex reports false while n0 is null.
     */
    private Double3 n0, n1;

    /**
     * Constructs a new boundary edge.
     * @param v0 the first vertex
     * @param v1 the second vertex
     * @param t0 the first triangle
     * @param t1 the second triangle
     * @throws NullPointerException when {@code v0 == null || v1 == null}
     */
    BEdge(BVertex v0, BVertex v1, BTriangle t0, BTriangle t1) {
        this.v0 = Objects.requireNonNull(v0);
        this.v1 = Objects.requireNonNull(v1);
        this.t0 = t0;
        this.t1 = t1;
    }

    /**
     * Returns a vertex by its slot (0 or 1).
     * @param slot the slot of interest (0 or 1)
     * @return one of the two vertices
     * @throws IllegalArgumentException when {@code slot != 0 && slot != 1}
     */
    public BVertex getVertex(int slot) {
        return check(slot) == 0 ? v0: v1;
    }

    /**
     * Returns a triangle by its slot (0 or 1).
     * @param slot the slot of interest (0 or 1)
     * @return one of the two triangles adjacent to this edge
     * @throws IllegalArgumentException when {@code slot != 0 && slot != 1}
     */
    public BTriangle getTriangle(int slot) {
        return check(slot) == 0 ? t0: t1;
    }

    /**
     * Returns whether this edge is convex or nonconvex.
     * @return {@code true} iff this edge is convex
     */
    public boolean isConvex() {
        // Singular edges (no adjacent triangles) and edges whose normals are not set yet always
        // count as nonconvex.
        if (t0 == null || t1 == null || n0 == null) {
            return false;
        }
        // Convex when the step from t0's center to t1's center does not point along n0; a zero dot
        // product also counts as convex.
        return Vectors.dot(Vectors.sub(t1.getCenter(), t0.getCenter()), n0) <= 0.0;
    }

    /**
     * Returns the torus simplex clip plane normal for a given triangle.
     * @param slot the triangle's slot, 0 or 1
     * @return the torus simplex clip plane normal for the given triangle.
     * @throws IllegalArgumentException when {@code slot} is not 0 or 1
     */
    public Double3 getTorusClipPlaneNormal(int slot) {
        return check(slot) == 0 ? n0 : n1;
    }

    void setTorusClipPlaneNormal(int slot, Double3 n) {
        if (check(slot) == 0) {
            n0 = n;
        } else {
            n1 = n;
        }
    }

    /**
     * Returns the slot unchanged, so callers can test the result against 0 directly.
     */
    private static int check(int slot) {
        if (slot != 0 && slot != 1) {
            throw new IllegalArgumentException("Wrong slot: " + slot);
        }
        return slot;
    }
}
