package net.sf.ralnorex.util;

import java.util.Comparator;

import net.sf.ralnorex.tuples.Double3;

/**
 * Compares two vectors by angle between them and a given start vector. It
 * includes x, y, z only.
 */
public class AngularComparator implements Comparator<Double3> {

    private final Double3 origin;
    private final Double3 start; //start direction
    private final Double3 normal; //normalized normal vector of start-o-end plane

    /**
     *
     * This class has been designed to be used with Double3 class. All
     * transformations from Double4 to {@link Double3} must be done in prior by
     * other classes in this package.
     *
     * @param origin start point of vector
     * @param start first vector (start of rotation)
     * @param normal normalized normal vector of plane
     */
    AngularComparator(Double3 origin, Double3 start, Double3 normal) {
        // The vectors are stored as given. Any non-finite argument is rejected below.
        this.origin = origin;
        this.start = start;
        this.normal = normal;

        //Check numbers
        if (!Double3.isFinite(origin)) {
            throw new IllegalArgumentException("Invalid origin: " + origin);
        }
        if (!Double3.isFinite(start)) {
            throw new IllegalArgumentException("Invalid start: " + start);
        }
        if (!Double3.isFinite(normal)) {
            throw new IllegalArgumentException("Invalid normal: " + normal);
        }
    }

    //Copy ctor.
    AngularComparator(AngularComparator other) {
        // The copy refers to the same three vectors as other.
        this(other.getOrigin(), other.getStart(), other.getNormal());
    }

    public Double3 getOrigin() {
        return origin;
    }

    public Double3 getStart() {
        return start;
    }

    private Double3 getNormal() {
        return normal;
    }

    /**
     *
     * @param va must differ from vb and getStart() for proper sorting (sorting
     * algorithms, even non-standard are not well-designed to work with invalid
     * comparator)
     * @param vb see va
     * @return see Comparator interface
     * @throws ArithmeticException when compare vectors which can't be ordered.
     */
    @Override
    public int compare(Double3 va, Double3 vb) throws ArithmeticException {
        // ccw w.r.t. normal vector, start is viewed as cw
        Double3 vs = getStart();
        // Both vectors are measured from the start, not the origin, so the sign tells whether
        // start, va, vb turn counterclockwise about the normal.
        Double3 a = Vectors.sub(va, vs);
        Double3 b = Vectors.sub(vb, vs);
        Double3 c = Vectors.cross(a, b);
        double orientation = Vectors.dot(c, getNormal());

        if (Double.isNaN(orientation)) {
            //Invalid vector
            throw new ArithmeticException("Cannot compare (orientation).");
        }

        // 0 - collinear and NO beta-skeleton condition (as usual)
        //         with normal vector, so can check only one angle.
        // -1 - precedes start and is ccw to it (outside cut cone)
        // +1 - true jump in Voronoi diagram (angle = 2*PI - phi)
        if (orientation != 0) {
            // A positive (counterclockwise) orientation returns -1, so va sorts before vb.
            return Double.compare(-orientation, 0);
        }

        /*
         * So, let collinear points will be separated by start point.
         * Let v1 contains start point and v2. Normalized start after all
         * opchains will be v2.
         */
        if (va.equals(vb)) {
            return 0;
        }
        // Among collinear vectors the start always sorts first.
        if (vs.equals(va)) {
            return -1;
        }
        if (vs.equals(vb)) {
            return 1;
        }

        // For unit vectors, 1 - dot is 0 when they coincide and 2 when they are opposite. For
        // example, a dot of 0.5 gives 0.5.
        double va_vb = Math.abs(1 - Vectors.dot(va, vb));
        double vs_va = Math.abs(1 - Vectors.dot(vs, va));
        double vs_vb = Math.abs(1 - Vectors.dot(vs, vb));
        /* For va, computing conditions for start:
         * 1 - start.ang = 1
         * 2 - va.ang = 1
         * 3 - vb.ang = 1
         *
         * were 1-start-va < 1-start-vb then order is start-va-vb or start-vb-va
         */
        if (va_vb <= vs_va) {
            // va and vb are no farther apart than each is from start, so they are treated as
            // equal.
            if (va_vb <= vs_vb) {
                return 0; //very rare case
            }
            // Here vb is nearer start than va is, so va sorts after vb.
            if (!Double.isNaN(vs_vb)) {
                return 1; //very rare case
            }
        } else {
            // va is nearer start than vb, so it sorts first.
            if (vs_va < vs_vb) {
                return -1;
            }
            if (!Double.isNaN(vs_vb)) {
                return 1;
            }
        }
        // Only reached when vs_vb is NaN.
        throw new ArithmeticException("Cannot compare.");
    }

}
