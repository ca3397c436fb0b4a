package net.sf.ralnorex.util;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.Shortcuts;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble3;

/**
 * Builds comparators for the facet of a cell that lies opposite one slot. Each REM row lists the
 * other three slots in ascending order. The class keeps no state, so the shared instance can be
 * reused.
 */
public class AngularComparatorFactory {

    //Order of three vertices must guarantee straight orientation
    private static final int[][] REM
            = {
                {1, 2, 3}, {0, 2, 3},
                {0, 1, 3}, {0, 1, 2}};

    private static final AngularComparatorFactory DEFAULT = new AngularComparatorFactory();

    public static AngularComparatorFactory getInstance() {
        return DEFAULT;
    }

    public AngularComparator create(Cell c, int slot) throws IllegalArgumentException {
        // Only slots 0 to 3 are valid, matching the four REM rows.
        if (slot < 0 || slot >= REM.length) {
            throw new IllegalArgumentException("Wrong slot");
        }

        int[] R = REM[slot];

        // The vertex at slot itself goes last, as pr.
        return create(c.getGeometry(),
                c.getVertex(R[0]).getGeometry(),
                c.getVertex(R[1]).getGeometry(),
                c.getVertex(R[2]).getGeometry(),
                c.getVertex(slot).getGeometry());
    }

    public AngularComparator create(TriangulationData td, int cell, int slot) throws IllegalArgumentException {
        if (slot < 0 || slot >= REM.length) {
            throw new IllegalArgumentException("Wrong slot");
        }

        int[] R = REM[slot];

        return create(Shortcuts.cg(td, cell),
                Shortcuts.vg(td, Shortcuts.cv(td, cell, R[0])),
                Shortcuts.vg(td, Shortcuts.cv(td, cell, R[1])),
                Shortcuts.vg(td, Shortcuts.cv(td, cell, R[2])),
                Shortcuts.vg(td, Shortcuts.cv(td, cell, slot)));
    }

    /**
     *
     * @param cg cell geometry
     * @param p1 vertex geometry
     * @param p2 vertex geometry
     * @param p3 vertex geometry
     * @param pr vertex geometry
     * @return comparator for currently set vertex
     */
    private AngularComparator create(Double4 cg, Double4 p1, Double4 p2, Double4 p3, Double4 pr) {

        //last vertex is pole one
        //Sort vertices in a priori order to avoid complex conditions later
        //Now max{p1;p2} will be in p1 and p3 will be min vertex
        Double4 min12 = w(p1) < w(p2) ? p1 : p2;
        // Reorders so that w(p1) >= w(p2) >= w(p3). For example, weights 3, 1, 2 become 3, 2, 1. A
        // tie in the first step leaves p3 in place.
        if (w(min12) < w(p3)) {
            p1 = p1 == min12 ? p3 : p1;
            p2 = p2 == min12 ? p3 : p2;
            p3 = min12;
        }
        if (w(p1) < w(p2)) {
            Double4 tmp = p2;
            p2 = p1;
            p1 = tmp;
        }

        // The origin is the facet vertex with the smallest w.
        Double4 po = p3;
        Double3 o = new Double3(x(po), y(po), z(po));
        Double3 s = new Double3(x(cg), y(cg), z(cg));

        Double3 d;
        // An infinite w marks the cell geometry as a point at infinity. Its xyz is then used
        // unchanged as the start instead of being taken relative to o.
        boolean isPointAtInfinity = Double.isInfinite(w(cg));
        if (!isPointAtInfinity) {
            //cCenter-v1-v2-v3 report => cCenter-o-v?-normal for Finite cell
            //(Finite cell will be called a point at +inf. if similar technique used)
            d = computeDirection(cg, p1, p2, p3, pr);
            s = normalize(Vectors.sub(s, o));
        } else {
            // The branch depends on whether the vertex opposite the facet has infinite w.
            boolean isFiniteVoronoiEdge = Double.isInfinite(w(pr));
            if (isFiniteVoronoiEdge) { //and infinity-v1-v2-v3
                //so, some of v1,2 are infinite vertex 
                //=> points at infinity point in opposite directions
                //cCenter-start-vInfinity report => cCenter-o-p1-d for "Cut cell"
                d = computeDirectionFromInfinity(cg, p1, p2, po);
            } else { //infinity-v1-infinity-v3
                //"infinite cell" (intersection of two finite cells) has been 
                // shifted to infinity plane and tetradedron became triangle.
                //so, v1==p2. Hard shortcut to infinity.
                d = computeDirectionAtInfinity(cg, p2, po, pr);
            }
        }

        // n is normal to both s and d, so s and d must not be parallel.
        Double3 n = normalize(Vectors.cross(s, d));

        return new AngularComparator(o, s, n);
    }

    /**
     * Translates all points to the cell geometry and scales them to unit length. It returns the
     * facet normal (p2-p1)x(p3-p1), signed by pointsOrientation of the four points. A zero
     * orientation gives the zero vector.
     */
    private Double3 computeDirection(Double4 cellGeometry, Double4 p1, Double4 p2, Double4 p3, Double4 s) {
        // SO orientating all points by CG, s 
        // Reminder: all points must be normalized before orientation and replaced by orientation result
        MutableDouble3 cg = new MutableDouble3(x(cellGeometry), y(cellGeometry), z(cellGeometry));
        MutableDouble3 cp1 = new MutableDouble3(x(p1), y(p1), z(p1));
        MutableDouble3 cp2 = new MutableDouble3(x(p2), y(p2), z(p2));
        MutableDouble3 cp3 = new MutableDouble3(x(p3), y(p3), z(p3));
        MutableDouble3 cs = new MutableDouble3(x(s), y(s), z(s));

        // Count each point w.r.t. cg. for convenience
        Vectors.sub(cp1, cg, cp1);
        Vectors.sub(cp2, cg, cp2);
        Vectors.sub(cp3, cg, cp3);
        Vectors.sub(cs, cg, cs);

        Vectors.normalize(cp1);
        Vectors.normalize(cp2);
        Vectors.normalize(cp3);
        Vectors.normalize(cs);

        // Raw orientation or original one
        double o = Functions.pointsOrientation().evaluate(new Double3[]{cp1, cp2, cp3, cs}).doubleValue();
        double f = Math.signum(o);

        // Normal of the facet, signed by the orientation
        Vectors.sub(cp2, cp1, cp2);
        Vectors.sub(cp3, cp1, cp3);
        Vectors.cross(cp2, cp3, cp2);
        Vectors.mul(cp2, f, cp2);

        return new Double3(x(cp2), y(cp2), z(cp2));
    }

    /**
     * Returns x = fa*a + fb*b, which satisfies x.a = aa/2 and x.b = bb/2. That is the point in the
     * a-b plane equidistant from o, a and b, after a and b are lifted along cg by their weight
     * differences. For example, a = (2,0,0) and b = (0,2,0) give fa = fb = 0.5 and x = (1,1,0).
     * Parallel a and b make d zero.
     */
    private Double3 computeDirectionFromInfinity(Double4 cellGeometry, Double4 p1, Double4 p2, Double4 po) {

        MutableDouble3 o = new MutableDouble3(x(po), y(po), z(po));
        MutableDouble3 a = new MutableDouble3(x(p1), y(p1), z(p1));
        MutableDouble3 b = new MutableDouble3(x(p2), y(p2), z(p2));
        MutableDouble3 cg = new MutableDouble3(x(cellGeometry), y(cellGeometry), z(cellGeometry));
        Vectors.normalize(cg);

        double wa = w(p1) - w(po);
        double wb = w(p2) - w(po);

        Vectors.sub(a, o, a);
        Vectors.sub(b, o, b);

        Vectors.madd(cg, wa, a, a);
        Vectors.madd(cg, wb, b, b);

        double aa = Vectors.dot(a, a);
        double bb = Vectors.dot(b, b);
        double ab = Vectors.dot(a, b);
        double d = aa * bb - ab * ab;
        double fa = 0.5d * bb * (aa - ab) / d;
        double fb = 0.5d * aa * (bb - ab) / d;

        Vectors.mul(a, fa, a);
        Vectors.mul(b, fb, b);

        return Vectors.add(a, b);
    }

    /**
     * Returns p x q with its sign chosen so that its dot with r is -|tr|, pointing away from pr.
     * When tr is 0 the result is the zero vector.
     */
    private Double3 computeDirectionAtInfinity(Double4 cellGeometry, Double4 p1, Double4 po, Double4 pr) {
        // Normals considered to be normalized. All points are shifted w.r.t. po (basis point)
        MutableDouble3 p = new MutableDouble3(x(p1) - x(po), y(p1) - y(po), z(p1) - z(po));
        MutableDouble3 q = new MutableDouble3(x(cellGeometry), y(cellGeometry), z(cellGeometry));
        MutableDouble3 r = new MutableDouble3(x(pr) - x(po), y(pr) - y(po), z(pr) - z(po));
        Double3 p_x_q = Vectors.cross(p, q);
        double tr = Vectors.dot(p_x_q, r);

        return Vectors.mul(p_x_q, -Math.signum(tr));

    }

    /**
     * A zero vector makes the scale 1/0, which is infinite in double arithmetic.
     */
    private static Double3 normalize(Double3 v) {
        return Vectors.mul(v, 1 / Vectors.norm(v));
    }

    /**
     * Components x0, x1, x2, x3 are read as x, y, z and the weight w.
     */
    private static double x(Double4 p) {
        return p.x0();
    }

    private static double y(Double4 p) {
        return p.x1();
    }

    private static double z(Double4 p) {
        return p.x2();
    }

    private static double w(Double4 p) {
        return p.x3();
    }

    private static double x(Double3 p) {
        return p.x0();
    }

    private static double y(Double3 p) {
        return p.x1();
    }

    private static double z(Double3 p) {
        return p.x2();
    }

}
