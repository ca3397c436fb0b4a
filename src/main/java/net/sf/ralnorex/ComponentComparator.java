package net.sf.ralnorex;

import java.util.Comparator;

import net.sf.ralnorex.structure.Component;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble4;
import net.sf.ralnorex.util.Identification;
import net.sf.ralnorex.util.Vectors;

/**
 * Implementation of the {@link Comparator} interface that compares
 * {@link Component components} of the diagram by position.
 * <p>
 * Although the interface is generic, the implementation expects to compare only
 * those {@link Component components} which originate directly from Voronoi
 * diagram, i.e. their hierarchy vertices are either
 * <ul>
 * <li>bounding box corner (infinite vertex) with ID {@link #INF_VERTEX_ID}
 * <li>finite vertex with positive ID
 * <li>degenerated vertex with positive IDs (diagram for 3 collinear sites)
 * </ul>
 * <p>
 * The order does not correspond neither to the order of discovery nor how they
 * are represented in the data structure of the algorithm.
 *
 * @see Identification
 */
// NON-API class
class ComponentComparator implements Comparator<Component> {

    /**
     * Identification results: -1 marks an unidentifiable vertex, 0 the bounding box corner, and
     * finite vertices have positive IDs.
     */
    private static final int INVALID_ID = -1;
    private static final int INF_VERTEX_ID = 0;

    @Override
    public int compare(Component c1, Component c2)
            throws NullPointerException, IllegalArgumentException {
        // Only hierarchy vertices 0 and 1 take part; a null component throws NullPointerException
        // here.
        Vertex bb1A = c1.getHierarchyVertex(0);
        Vertex bb1B = c1.getHierarchyVertex(1);
        Vertex bb2A = c2.getHierarchyVertex(0);
        Vertex bb2B = c2.getHierarchyVertex(1);

        int bb1_a = Identification.identify(bb1A);
        int bb1_b = Identification.identify(bb1B);
        int bb2_a = Identification.identify(bb2A);
        int bb2_b = Identification.identify(bb2B);

        // move the infinite vertex to the first position
        if (bb1_b == INF_VERTEX_ID) {
            bb1_b = bb1_a;
            bb1_a = INF_VERTEX_ID;

            // swap pointers as well
            Vertex tmp = bb1B;
            bb1B = bb1A;
            bb1A = tmp;
        }
        if (bb2_b == INF_VERTEX_ID) {
            bb2_b = bb2_a;
            bb2_a = INF_VERTEX_ID;

            Vertex tmp = bb2B;
            bb2B = bb2A;
            bb2A = tmp;
        }

        // If the IDs of the components are equal, the components are equal.
        // Take also in account that the vertices may be stored in either
        // order, so they are not directly comparable in natural order!
        boolean equal_bb =
                (bb1_a == bb2_a && bb1_b == bb2_b)
                || (bb1_a == bb2_b && bb1_b == bb2_a);
        if (equal_bb) {
            return 0;
        }

        // Only a component whose two vertices are both unidentifiable sorts after every other one.
        if (bb1_a == INVALID_ID && bb1_b == INVALID_ID) {
            // bb1 is "infinite" so it is greater
            return 1;
        }
        if (bb2_a == INVALID_ID && bb2_b == INVALID_ID) {
            // bb2 is "infinite" so it is greater
            return -1;
        }

        // After the swaps above only slot a can hold the infinite vertex, so testing bb*_a
        // suffices.
        boolean c1_isInf = (bb1_a == INF_VERTEX_ID);
        boolean c2_isInf = (bb2_a == INF_VERTEX_ID);

        // Finite components sort before components touching the bounding box.
        if (!c1_isInf && c2_isInf) {
            return -1;
        }

        if (c1_isInf && !c2_isInf) {
            return 1;
        }

        // Pointers were swapped together with the IDs, so bb*B is the finite vertex whenever slot
        // a is infinite.
        Double4 bb1_va = bb1A.getGeometry();
        Double4 bb1_vb = bb1B.getGeometry();
        Double4 bb2_va = bb2A.getGeometry();
        Double4 bb2_vb = bb2B.getGeometry();

        if (c1_isInf && c2_isInf) {
            // compare by the radius of the finite vertex
            double c1_r = bb1_vb.x3();
            double c2_r = bb2_vb.x3();

            assert Double.isInfinite(c1_r) == false && Double.isNaN(c1_r) == false;
            assert Double.isInfinite(c2_r) == false && Double.isNaN(c2_r) == false;

            if (c1_r < c2_r) {
                return -1;
            }
            if (c1_r > c2_r) {
                return 1;
            }
            // Equal radii fall back to the finite vertex ID; equal IDs already returned 0 above.
            if (c1_r == c2_r) {
                if (bb1_b < bb2_b) {
                    return -1;
                }
                if (bb1_b > bb2_b) {
                    return 1;
                }
            }
        } else {
            double diameter_a = diameter(bb1_va, bb1_vb);
            double diameter_b = diameter(bb2_va, bb2_vb);

            assert Double.isInfinite(diameter_a) == false && Double.isNaN(diameter_a) == false;
            assert Double.isInfinite(diameter_b) == false && Double.isNaN(diameter_b) == false;

            if (diameter_a < diameter_b) {
                return -1;
            }
            if (diameter_a > diameter_b) {
                return 1;
            }
            if (diameter_a == diameter_b) {
                return 0;
            }
        }
        // Reached only with a NaN radius or diameter, which the asserts reject when enabled.
        throw new IllegalArgumentException("Cannot compare components");
    }

    /**
     * Planar distance plus both x3 values: a difference of (3,4) has Euclidean norm 5, so with x3
     * values 1 and 2 the result is 8.
     */
    private static double diameter(Double4 bb_a, Double4 bb_b) {
        MutableDouble4 tmp = Vectors.sub(bb_a, bb_b);
        tmp.x3(0.0);

        return Vectors.norm(tmp) + (bb_a.x3() + bb_b.x3());
    }
}
