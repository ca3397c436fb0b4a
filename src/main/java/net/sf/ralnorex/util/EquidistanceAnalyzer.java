/*
 * Finds points whose distances to several inputs, given as (x, y, z, w) with w acting as a radius,
 * satisfy one common condition, and returns up to two such points. Each public findExtrema
 * overload orders its inputs by w, shifts coordinates so that one input sits at the origin, and
 * reduces the distance conditions to linear equations plus one quadratic with at most two roots.
 * The four-input form hands off to findExtrema_finite or findExtrema_infinite, which use library
 * solver objects and report a count. The three-sphere forms solve 2x2 systems inline by Cramer's
 * rule. Results go into the two reusable points of an Extrema, whose view array is switched to
 * expose 0, 1 or 2 of them.
 */
package net.sf.ralnorex.util;

import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble3;
import net.sf.ralnorex.tuples.MutableDouble4;

@SuppressWarnings("unused")
public class EquidistanceAnalyzer {
    /**
     * Reusable holder for up to two result points. toArray returns one of three prebuilt arrays
     * that alias mExtremum1 and mExtremum2, so a later call with the same holder changes what an
     * earlier returned array shows.
     */
    public static class Extrema {
        /**
         * Zero-length view meaning "no solution"; being static, one array is shared by every
         * holder.
         */
        private static Double4[] EMPTY = new Double4[0];

        final MutableDouble4 mExtremum1 = new MutableDouble4();
        final MutableDouble4 mExtremum2 = new MutableDouble4();
        /**
         * Indexed by solution count: entry n holds the first n result points, so assigning
         * mExtremaViews[n] to mCurrentView publishes exactly n results without allocating.
         */
        final Double4[][] mExtremaViews = new Double4[][]{
                EMPTY,
                new Double4[]{mExtremum1},
                new Double4[]{mExtremum1, mExtremum2},
        };

        Double4[] mCurrentView = EMPTY;

        /**
         * Returns the live view array itself, whose elements are the mutable result points.
         */
        public Double4[] toArray() {
            return mCurrentView;
        }

        /**
         * Reports zero solutions without touching the stored points, and returns this so callers
         * can return it directly.
         */
        Extrema empty() {
            mCurrentView = EMPTY;
            return this;
        }
    }

    /**
     * Discovers points that are equidistant from four input points (x, y, z, w).
     * An input with infinite w is handled as a direction.
     *
     * @param first Input point (4 values)
     * @param second Input point (4 values)
     * @param third Input point (4 values)
     * @param fourth Input point (4 values)
     * @param out Output holder for resulting points
     * @return Extrema point(s) that are equidistant from all inputs
     */
    public Extrema findExtrema(Double4 first, Double4 second, Double4 third, Double4 fourth, Extrema out) {
        // Move the input with the largest w into first
        if (w(first) < w(second)) {
            Double4 swapTmp = first;
            first = second;
            second = swapTmp;
        }
        if (w(third) < w(fourth)) {
            Double4 swapTmp = third;
            third = fourth;
            fourth = swapTmp;
        }
        // After the two pair swaps, first and third hold the pair maxima, so this puts the overall
        // largest w into first. The next comparison puts the smallest into fourth; second and
        // third stay unordered.
        if (w(first) < w(third)) {
            Double4 swapTmp = first;
            first = third;
            third = swapTmp;
        }
        if (w(second) < w(fourth)) {
            Double4 swapTmp = second;
            second = fourth;
            fourth = swapTmp;
        }

        final int n;
        // Double.isInfinite is true for either sign. When the largest w is infinite, that input is
        // left out and the other three are solved for directions; otherwise all four go to the
        // finite solver.
        if (Double.isInfinite(w(first))) {
            n = findExtrema_infinite(second, third, fourth, out.mExtremum1, out.mExtremum2);
        } else {
            n = findExtrema_finite(first, second, third, fourth, out.mExtremum1, out.mExtremum2);
        }
        // n is the number of points (0, 1 or 2) the chosen solver wrote into mExtremum1 and
        // mExtremum2.
        out.mCurrentView = out.mExtremaViews[n];
        return out;
    }
    /**
     * Allocates a fresh holder, so the result shares nothing with other calls.
     */
    public Extrema findExtrema(Double4 first, Double4 second, Double4 third, Double4 fourth) {
        return findExtrema(first, second, third, fourth, new Extrema());
    }

    /**
     * Three inputs without a requested distance are treated as spheres whose common distance is
     * itself unknown.
     */
    public Extrema findExtrema(Double4 first, Double4 second, Double4 third, Extrema out) {
        return findExtremaB(first, second, third, out);
    }
    public Extrema findExtrema(Double4 first, Double4 second, Double4 third) {
        return findExtrema(first, second, third, new Extrema());
    }

    /**
     * Discovers points that are at distance r from all three input spheres (x, y, z, radius).
     *
     * @param p0 Input sphere
     * @param p1 Input sphere
     * @param p2 Input sphere
     * @param r Requested distance to the spheres
     * @param out Output holder for resulting points
     * @return Points with the requested distance, stored with radius r
     */
    public Extrema findExtrema(Double4 p0, Double4 p1, Double4 p2, double r, Extrema out) {
        // Move the sphere with the smallest radius into p2
        if (r(p2) > r(p1)) {
            Double4 swapTmp = p2;
            p2 = p1;
            p1 = swapTmp;
        }
        // Two comparisons suffice to put the smallest of three radii into p2; p0 and p1 stay
        // unordered.
        if (r(p2) > r(p0)) {
            Double4 swapTmp = p2;
            p2 = p0;
            p0 = swapTmp;
        }

        // Coordinates relative to p2
        double newR = r(p2);
        // With p2's center as origin and its radius subtracted from all radii, p2 becomes a point
        // and r0, r1 are non-negative. A solution s must satisfy |s - ci| = ri + newR for each
        // sphere i.
        double x0 = x(p0) - x(p2);
        double y0 = y(p0) - y(p2);
        double z0 = z(p0) - z(p2);
        final double r0 = r(p0) - newR;
        double x1 = x(p1) - x(p2);
        double y1 = y(p1) - y(p2);
        double z1 = z(p1) - z(p2);
        final double r1 = r(p1) - newR;
        // newR is now the required distance |s| from the shifted origin, r(p2) + r.
        newR += r;

        assert r0 >= 0 && r1 >= 0;

        // A negative r larger in size than p2's radius would need a negative distance, so no point
        // qualifies.
        if (newR < 0) {
            return out.empty();
        }

        // Pick the largest 2x2 minor as pivot, swapping z with x or y if needed
        double detXY = x0 * y1 - x1 * y0;
        final double magXY = Math.abs(detXY);
        double detXZ = x0 * z1 - x1 * z0;
        final double magXZ = Math.abs(detXZ);
        double detYZ = y0 * z1 - y1 * z0;
        final double magYZ = Math.abs(detYZ);

        // Solving for the coordinate pair with the largest 2x2 minor keeps the Cramer's-rule
        // division below as well conditioned as possible. Example: c0 = (1, 0, 0) and c1 = (0, 0,
        // 1) give detXY = 0, detXZ = 1, detYZ = 0, so y and z are exchanged and the new detXY is
        // 1. The determinants are permuted and negated to match, and swap records the exchange to
        // undo later.
        Swap swap = Swap.None;
        if (magXZ >= magYZ) {
            if (magXZ > magXY) {
                swap = Swap.YZ;
                double swapTmp;
                swapTmp = y0; y0 = z0; z0 = swapTmp;
                swapTmp = y1; y1 = z1; z1 = swapTmp;
                swapTmp = detXY; detXY = detXZ; detXZ = swapTmp;
                detYZ = -detYZ;
            }
        } else if (magYZ > magXY) {
            swap = Swap.XZ;
            double swapTmp;
            swapTmp = x0; x0 = z0; z0 = swapTmp;
            swapTmp = x1; x1 = z1; z1 = swapTmp;
            swapTmp = detXY;
            detXY = -detYZ;
            detYZ = -swapTmp;
            detXZ = -detXZ;
        }

        // Subtracting |s|^2 = newR^2 from the squared condition for sphere i leaves the linear
        // equation ci · s = ti.
        final double t0 = 0.5 * (x0 * x0 + y0 * y0 + z0 * z0 - r0 * r0) - r0 * newR;
        final double t1 = 0.5 * (x1 * x1 + y1 * y1 + z1 * z1 - r1 * r1) - r1 * newR;

        // EPS is zero, so only an exactly zero largest minor is rejected. That happens when all
        // three minors vanish, meaning the two shifted centers are parallel and x and y are not
        // fixed.
        if (epsZero(detXY)) {
            return out.empty();
        }

        // x and y expressed as linear functions of z
        final double a0 = (t0 * y1 - t1 * y0) / detXY;
        final double a1 = (x0 * t1 - x1 * t0) / detXY;
        // Cramer's rule on the two linear equations gives x = a0 + b0 * z and y = a1 + b1 * z.
        final double b0 = detYZ / detXY;
        final double b1 = -detXZ / detXY;

        // Substituting into x^2 + y^2 + z^2 = newR^2 gives e2 * z^2 + e1 * z + e0 = 0, where e2 is
        // at least 1.
        final double e2 = b0 * b0 + b1 * b1 + 1;
        final double e1 = (a0 * b0 + a1 * b1) * 2;
        final double e0 = a0 * a0 + a1 * a1 - newR * newR;

        final double discriminant = e1 * e1 - 4 * e2 * e0;
        // -0 compares equal to 0, so this rejects only strictly negative and NaN discriminants.
        if (discriminant < -0 || Double.isNaN(discriminant)) {
            return out.empty();
        }

        final double za, zb;
        if (discriminant > 0) {
            if (epsNonZero(e1)) {
                // Taking the roots as q / e2 and e0 / q avoids subtracting nearly equal numbers.
                // Example: e2 = 1, e1 = -3, e0 = 2 gives discriminant 1, q = 2, za = 2 and zb = 1.
                final double q = -0.5 * (e1 + Math.signum(e1) * Math.sqrt(discriminant));
                za = q / e2;
                zb = e0 / q;
            } else {
                // With e1 zero the roots are symmetric; a positive discriminant guarantees -e0 /
                // e2 is positive.
                za = Math.sqrt(-e0 / e2);
                zb = -za;
            }
        } else if (epsNonZero(e2)) {
            za = -0.5 * e1 / e2;
            zb = za;
        } else {
            // Here e2 is zero or NaN; if e1 is also exactly zero no point is reported, otherwise
            // one value from e0 and e1 is used for both points.
            if (e1 == 0) {
                return out.empty();
            }
            za = e0 / e1;
            zb = za;
        }

        // Back-substitutes into the linear forms to get both points in the exchanged, p2-relative
        // frame.
        double saX = a0 + za * b0;
        double saY = a1 + za * b1;
        double saZ = za;
        double sbX = a0 + zb * b0;
        double sbY = a1 + zb * b1;
        double sbZ = zb;

        // Undoes the coordinate exchange chosen by the pivot step, then translates back by p2's
        // center.
        if (swap == Swap.XZ) {
            double swapTmp;
            swapTmp = saX; saX = saZ; saZ = swapTmp;
            swapTmp = sbX; sbX = sbZ; sbZ = swapTmp;
        } else if (swap == Swap.YZ) {
            double swapTmp;
            swapTmp = saY; saY = saZ; saZ = swapTmp;
            swapTmp = sbY; sbY = sbZ; sbZ = swapTmp;
        } else {
            assert swap == Swap.None;
        }

        saX += x(p2);
        saY += y(p2);
        saZ += z(p2);
        sbX += x(p2);
        sbY += y(p2);
        sbZ += z(p2);

        // Both points get w = r, and the view always reports two, even when za equals zb.
        out.mExtremum1.set(saX, saY, saZ, r);
        out.mExtremum2.set(sbX, sbY, sbZ, r);
        out.mCurrentView = out.mExtremaViews[2];
        return out;
    }

    /**
     * Discovers points that are equidistant from three input spheres (x, y, z, radius).
     */
    private Extrema findExtremaB(Double4 p0, Double4 p1, Double4 p2, Extrema out) {
        // Move the sphere with the smallest radius into p2
        if (r(p2) > r(p1)) {
            Double4 swapTmp = p2;
            p2 = p1;
            p1 = swapTmp;
        }
        if (r(p2) > r(p0)) {
            Double4 swapTmp = p2;
            p2 = p0;
            p0 = swapTmp;
        }

        // Coordinates relative to p2
        double x0 = x(p0) - x(p2);
        // Here the common distance d is unknown. With R = d + r(p2) as the distance of s from p2's
        // center, each sphere gives |s - ci| = ri + R. Subtracting |s|^2 = R^2 yields ci · s = ti
        // - ri * R, which is linear in s and R.
        double y0 = y(p0) - y(p2);
        double z0 = z(p0) - z(p2);
        final double r0 = r(p0) - r(p2);
        double x1 = x(p1) - x(p2);
        double y1 = y(p1) - y(p2);
        double z1 = z(p1) - z(p2);
        final double r1 = r(p1) - r(p2);

        assert r0 >= 0 && r1 >= 0;

        // Pick the largest 2x2 minor as pivot, swapping z with x or y if needed
        double detXY = x0 * y1 - x1 * y0;
        final double magXY = Math.abs(detXY);
        double detXZ = x0 * z1 - x1 * z0;
        final double magXZ = Math.abs(detXZ);
        double detYZ = y0 * z1 - y1 * z0;
        final double magYZ = Math.abs(detYZ);

        // Same pivot choice and determinant bookkeeping as in the fixed-distance overload.
        Swap swap = Swap.None;
        if (magXZ >= magYZ) {
            if (magXZ > magXY) {
                swap = Swap.YZ;
                double swapTmp;
                swapTmp = y0; y0 = z0; z0 = swapTmp;
                swapTmp = y1; y1 = z1; z1 = swapTmp;
                swapTmp = detXY; detXY = detXZ; detXZ = swapTmp;
                detYZ = -detYZ;
            }
        } else if (magYZ > magXY) {
            swap = Swap.XZ;
            double swapTmp;
            swapTmp = x0; x0 = z0; z0 = swapTmp;
            swapTmp = x1; x1 = z1; z1 = swapTmp;
            swapTmp = detXY;
            detXY = -detYZ;
            detYZ = -swapTmp;
            detXZ = -detXZ;
        }

        // The R terms are left out here and carried separately by c0 and c1 below.
        final double t0 = 0.5 * (x0 * x0 + y0 * y0 + z0 * z0 - r0 * r0);
        final double t1 = 0.5 * (x1 * x1 + y1 * y1 + z1 * z1 - r1 * r1);

        // A zero largest minor means the shifted centers are parallel, so x and y cannot be solved
        // for.
        if (epsZero(detXY)) {
            return out.empty();
        }

        // x and y expressed as linear functions of z and radius
        final double a0 = (t0 * y1 - t1 * y0) / detXY;
        final double a1 = (x0 * t1 - x1 * t0) / detXY;
        final double b0 = detYZ / detXY;
        final double b1 = -detXZ / detXY;
        // Cramer's rule now gives x = a0 + b0 * z + c0 * R and y = a1 + b1 * z + c1 * R.
        final double c0 = (r1 * y0 - r0 * y1) / detXY;
        final double c1 = (x1 * r0 - x0 * r1) / detXY;

        // Substituting into x^2 + y^2 + z^2 = R^2 gives A z^2 + 2 B2 z R + C R^2 + 2 D2 z + 2 E2 R
        // + F = 0, a curve of candidate (z, R) pairs.
        final double A = b0 * b0 + b1 * b1 + 1;
        final double B2 = b0 * c0 + b1 * c1;
        final double C = c0 * c0 + c1 * c1 - 1;
        final double D2 = a0 * b0 + a1 * b1;
        final double E2 = a0 * c0 + a1 * c1;
        final double F = a0 * a0 + a1 * a1;

        // For fixed R that curve is quadratic in z. e2 R^2 + e1 R + e0 is its discriminant
        // negated, so the roots are the R values where z has a single solution, the stationary
        // values of R along the curve.
        final double e2 = A * C - B2 * B2;
        final double e1 = (A * E2 - B2 * D2) * 2;
        final double e0 = A * F - D2 * D2;

        final double discriminant = e1 * e1 - 4 * e2 * e0;
        if (discriminant < -0 || Double.isNaN(discriminant)) {
            return out.empty();
        }

        final double mA, mB;
        // Roots are taken with the same stable formula and special cases as in the fixed-distance
        // overload.
        if (discriminant > 0) {
            if (epsNonZero(e1)) {
                final double q = -0.5 * (e1 + Math.signum(e1) * Math.sqrt(discriminant));
                mA = q / e2;
                mB = e0 / q;
            } else {
                mA = Math.sqrt(-e0 / e2);
                mB = -mA;
            }
        } else if (epsNonZero(e2)) {
            mA = -0.5 * e1 / e2;
            mB = mA;
        } else {
            if (e1 == 0) {
                return out.empty();
            }
            mA = e0 / e1;
            mB = mA;
        }

        // At such an R the double root in z is -(B2 * R + D2) / A, and x and y follow from the
        // linear forms.
        double saR = mA;
        double saZ = -(B2 * saR + D2) / A;
        double saY = a1 + saZ * b1 + saR * c1;
        double saX = a0 + saZ * b0 + saR * c0;

        double sbR = mB;
        double sbZ = -(B2 * sbR + D2) / A;
        double sbY = a1 + sbZ * b1 + sbR * c1;
        double sbX = a0 + sbZ * b0 + sbR * c0;

        if (swap == Swap.XZ) {
            double swapTmp;
            swapTmp = saX; saX = saZ; saZ = swapTmp;
            swapTmp = sbX; sbX = sbZ; sbZ = swapTmp;
        } else if (swap == Swap.YZ) {
            double swapTmp;
            swapTmp = saY; saY = saZ; saZ = swapTmp;
            swapTmp = sbY; sbY = sbZ; sbZ = swapTmp;
        } else {
            assert swap == Swap.None;
        }

        // R is a distance from p2's center, so negative roots are dropped. B is also dropped when
        // it equals A, so a double root yields one point. These checks use R before p2's radius is
        // subtracted.
        final boolean validA = saR >= 0;
        final boolean validB = sbR >= 0 && sbR != saR;

        saX += x(p2);
        saY += y(p2);
        saZ += z(p2);
        // Subtracting r(p2) turns R into d, the common distance to the sphere surfaces, which
        // becomes w of each result.
        saR -= r(p2);
        sbX += x(p2);
        sbY += y(p2);
        sbZ += z(p2);
        sbR -= r(p2);

        // A lone valid B point is stored in mExtremum1, so the view is always filled from the
        // front.
        if (validA && validB) {
            out.mExtremum1.set(saX, saY, saZ, saR);
            out.mExtremum2.set(sbX, sbY, sbZ, sbR);
            out.mCurrentView = out.mExtremaViews[2];
        } else if (validA) {
            out.mExtremum1.set(saX, saY, saZ, saR);
            out.mCurrentView = out.mExtremaViews[1];
        } else if (validB) {
            out.mExtremum1.set(sbX, sbY, sbZ, sbR);
            out.mCurrentView = out.mExtremaViews[1];
        } else {
            out.empty();
        }
        return out;
    }

    /**
     * Records which coordinate pair the pivot step exchanged: XZ swaps x with z, YZ swaps y with
     * z.
     */
    private enum Swap {
        None, XZ, YZ
    }

    /**
     * epsNonZero is true for any non-zero, non-NaN value and epsZero only for plus or minus zero;
     * both are false for NaN.
     */
    private static boolean epsNonZero(double value) {
        return Math.abs(value) > EPS && !Double.isNaN(value);
    }
    private static boolean epsZero(double value) {
        return Math.abs(value) <= EPS && !Double.isNaN(value);
    }

    /**
     * For Double4, x, y and z read components 0 to 2, and both w and r read component 3.
     */
    private static double x(Double4 v0) {
        return v0.x0();
    }
    private static double y(Double4 v0) {
        return v0.x1();
    }
    private static double z(Double4 v0) {
        return v0.x2();
    }
    private static double w(Double4 v0) {
        return v0.x3();
    }
    private static double r(Double4 v0) {
        return v0.x3();
    }
    /**
     * For Double3 the third component serves as both z and w, since the planar solver works on (x,
     * y, w) triples.
     */
    private static double x(Double3 v0) {
        return v0.x0();
    }
    private static double y(Double3 v0) {
        return v0.x1();
    }
    private static double z(Double3 v0) {
        return v0.x2();
    }
    private static double w(Double3 v0) {
        return v0.x2();
    }

    /**
     * At zero the tolerance turns the eps tests into exact comparisons.
     */
    private static final double EPS = 0.;

    /**
     * The callers read each linear solve as returning det and filling result with b then f, so
     * that (b + t * f) / det solves the system for every t. They pass the quadratic as constant,
     * linear and quadratic coefficients and use the returned count of roots.
     */
    private final QuadraticSolver mQuadraticSolver = QuadraticSolver.DEFAULT;
    private final LinearSolver mLinearSolver3x4 = LinearSolver.DEFAULT_3x4;
    private final LinearSolver mLinearSolver2x3 = LinearSolver.DEFAULT_2x3;
    private final NumericSecurity mNumericSecurity = NumericSecurity.DEFAULT;

    /**
     * Finds unit directions v, stored with w = +infinity, along which a far-off point has |s - pi|
     * - wi equal for all three inputs. Far out that difference behaves like |s| - v · pi - wi,
     * giving v · (pi - p3) = -(wi - w3). Returns how many directions were written; out2 copies
     * out1 when only one exists.
     */
    private int findExtrema_infinite(Double4 first, Double4 second, Double4 third,
                                     MutableDouble4 out1, MutableDouble4 out2)
    {
        // Move the input with the smallest w into third
        final Double4 minW12 = w(first) < w(second) ? first : second;
        // Moves the smallest w into third by trading places with third's old value; the other two
        // stay unordered.
        if (w(minW12) < w(third)) {
            if (first == minW12) {
                first = third;
            } else {
                second = third;
            }
            third = minW12;
        }
        final double w1 = w(first);
        final double w2 = w(second);
        final double w3 = w(third);

        final double x3 = x(third);
        final double y3 = y(third);
        final double z3 = z(third);

        // 2x3 row-major matrix of center differences to third.
        final double[] M = new double[2 * 3];
        {
            M[0 * 3 + 0] = x(first) - x3;
            M[0 * 3 + 1] = y(first) - y3;
            M[0 * 3 + 2] = z(first) - z3;
            M[1 * 3 + 0] = x(second) - x3;
            M[1 * 3 + 1] = y(second) - y3;
            M[1 * 3 + 2] = z(second) - z3;
        }
        final double[] c = new double[2];
        {
            c[0] = -(w1 - w3);
            c[1] = -(w2 - w3);
        }
        final double[] result = new double[6];
        // Two equations in three unknowns leave a line of solutions (b + t * f) / det.
        final double det = mLinearSolver2x3.solve(M, c, result);
        // When failOnZero rejects det, no direction is reported.
        if (mNumericSecurity.failOnZero(det)) {
            return 0;
        }

        final double b0 = result[0];
        final double b1 = result[1];
        final double b2 = result[2];
        final double f0 = result[3];
        final double f1 = result[4];
        final double f2 = result[5];

        // Requiring |(b + t * f) / det| = 1 gives (|b|^2 - det^2) + 2 (b · f) t + |f|^2 t^2 = 0.
        final double a0 = b0 * b0 + b1 * b1 + b2 * b2 - det * det;
        final double a1 = (b0 * f0 + b1 * f1 + b2 * f2) * 2;
        final double a2 = f0 * f0 + f1 * f1 + f2 * f2;
        final double[] roots = new double[2];
        final int nRealRoots = mQuadraticSolver.solve(a0, a1, a2, roots);
        if (nRealRoots == 0) {
            return 0;
        } else {
            final double r1 = roots[0];
            final double r2 = roots[1];
            final MutableDouble3 v = new MutableDouble3();
            v.set(
                    (b0 + r1 * f0) / det,
                    (b1 + r1 * f1) / det,
                    (b2 + r1 * f2) / det);
            // Normalizing removes rounding drift from the unit length imposed by the quadratic.
            Vectors.normalize(v);
            out1.set(v.x0(), v.x1(), v.x2(), Double.POSITIVE_INFINITY);
            // A single or repeated root gives one direction, copied into out2 as well.
            if (nRealRoots == 1 || r1 == r2) {
                out2.set(out1);
                return 1;
            }
            v.set(
                    (b0 + r2 * f0) / det,
                    (b1 + r2 * f1) / det,
                    (b2 + r2 * f2) / det);
            Vectors.normalize(v);
            out2.set(v.x0(), v.x1(), v.x2(), Double.POSITIVE_INFINITY);
            return 2;
        }
    }

    /**
     * Scratch buffers for findExtrema_finite, overwritten on every call, so one analyzer must not
     * serve two calls at the same time.
     */
    private final double[] mMatrix = new double[12];
    private final double[] mColumn = new double[8];
    private final double[] mResult = new double[8];
    private final double[] mRoots = new double[2];

    /**
     * Finds points s and a value W with |s - pi| = W + wi for all four inputs. Shifting to the
     * fourth input and writing W' = W + w4, subtracting |s'|^2 = W'^2 from each other condition
     * leaves three linear equations in s' and W', built in M and c below.
     */
    private int findExtrema_finite(Double4 first, Double4 second, Double4 third, Double4 fourth,
                                   MutableDouble4 out1, MutableDouble4 out2)
    {
        final double w1 = w(first);
        final double w2 = w(second);
        final double w3 = w(third);
        final double w4 = w(fourth);
        final double x4 = x(fourth);
        final double y4 = y(fourth);
        final double z4 = z(fourth);

        // Rows: differences of the first three inputs to the fourth one
        final int n = 4;
        final double[] M = mMatrix;
        {
            // i: 0
            M[0 * n + 0] = x(first) - x4;
            M[0 * n + 1] = y(first) - y4;
            M[0 * n + 2] = z(first) - z4;
            M[0 * n + 3] = w1 - w4;
            // i: 1
            M[1 * n + 0] = x(second) - x4;
            M[1 * n + 1] = y(second) - y4;
            M[1 * n + 2] = z(second) - z4;
            M[1 * n + 3] = w2 - w4;
            // i: 2
            M[2 * n + 0] = x(third) - x4;
            M[2 * n + 1] = y(third) - y4;
            M[2 * n + 2] = z(third) - z4;
            M[2 * n + 3] = w3 - w4;
        }
        final double[] c = mColumn;
        {
            // Each ci is (|Δpi|^2 - Δwi^2) / 2, the right-hand side of Δpi · s' + Δwi * W' = ci.
            c[0] = 0.5 * (M[0] * M[0] + M[1] * M[1] + M[2] * M[2] - M[3] * M[3]);
            c[1] = 0.5 * (M[4] * M[4] + M[5] * M[5] + M[6] * M[6] - M[7] * M[7]);
            c[2] = 0.5 * (M[8] * M[8] + M[9] * M[9] + M[10] * M[10] - M[11] * M[11]);
        }
        final double[] result = mResult;
        // The solution set is the line (b + t * f) / det in (s', W').
        final double det = mLinearSolver3x4.solve(M, c, result);
        if (mNumericSecurity.failOnZero(det)) {
            return 0;
        }

        final double b0 = result[0];
        final double b1 = result[1];
        final double b2 = result[2];
        final double b3 = result[3];
        final double f0 = result[4];
        final double f1 = result[5];
        final double f2 = result[6];
        final double f3 = result[7];

        // Substituting into |s'|^2 = W'^2 gives the quadratic in t; det cancels because every term
        // carries det^2.
        final double a0 = b0 * b0 + b1 * b1 + b2 * b2 - b3 * b3;
        final double a1 = (b0 * f0 + b1 * f1 + b2 * f2 - b3 * f3) * 2;
        final double a2 = f0 * f0 + f1 * f1 + f2 * f2 - f3 * f3;
        final double[] roots = mRoots;
        final int nRealRoots = mQuadraticSolver.solve(a0, a1, a2, roots);
        if (nRealRoots == 0) {
            return 0;
        } else {
            final double r1 = roots[0];
            // With one root, r2 repeats r1 so both candidates below stay defined.
            final double r2 = nRealRoots == 2 ? roots[1] : r1;

            // Undoes the shift: s = p4 + s' and W = W' - w4.
            final double ax = x4 + (b0 + r1 * f0) / det;
            final double bx = x4 + (b0 + r2 * f0) / det;
            final double ay = y4 + (b1 + r1 * f1) / det;
            final double by = y4 + (b1 + r2 * f1) / det;
            final double az = z4 + (b2 + r1 * f2) / det;
            final double bz = z4 + (b2 + r2 * f2) / det;
            final double aw = -w4 + (b3 + r1 * f3) / det;
            final double bw = -w4 + (b3 + r2 * f3) / det;

            // Keep only solutions whose w is not below -w4
            if (aw >= -w4) {
                out1.set(ax, ay, az, aw);
                if (nRealRoots < 2 || bw < -w4 || r1 == r2) {
                    return 1;
                } else {
                    out2.set(bx, by, bz, bw);
                    return 2;
                }
            } else if (bw >= -w4) {
                out1.set(bx, by, bz, bw);
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Maps the three centers into a planar frame through them, solves the 2D problem on (x, y, w)
     * triples, and maps each solution back to 3D with its w.
     */
    @Deprecated
    private Extrema findExtremaA(Double4 first, Double4 second, Double4 third, Extrema out) {
        MutableDouble4 out1 = out.mExtremum1;
        MutableDouble4 out2 = out.mExtremum2;

        final MutableDouble3 a0 = new MutableDouble3(x(first), y(first), z(first));
        final MutableDouble3 a1 = new MutableDouble3(x(second), y(second), z(second));
        final MutableDouble3 a2 = new MutableDouble3(x(third), y(third), z(third));
        final MutableDouble3 c01 = new MutableDouble3();
        final MutableDouble3 c02 = new MutableDouble3();
        final MutableDouble3 axis1 = new MutableDouble3();
        Vectors.sub(a1, a0, c01);
        Vectors.sub(a2, a0, c02);
        // axis0 is the unit direction from first to second; crossing twice yields axis1, the
        // in-plane unit vector perpendicular to axis0.
        final MutableDouble3 axis0 = new MutableDouble3(c01);
        Vectors.normalize(axis0);
        Vectors.cross(axis0, c02, axis1);
        Vectors.cross(axis1, axis0, axis1);
        Vectors.normalize(axis1);
        // In this frame first sits at the origin, with second at (p0x, p0y) and third at (p1x,
        // p1y).
        final double p0x = Vectors.dot(axis0, c01);
        final double p0y = Vectors.dot(axis1, c01);
        final double p1x = Vectors.dot(axis0, c02);
        final double p1y = Vectors.dot(axis1, c02);
        final MutableDouble3 s0 = new MutableDouble3();
        final MutableDouble3 s1 = new MutableDouble3();
        final int nSolutions = findExtremaA(
                new MutableDouble3(0, 0, w(first)),
                new MutableDouble3(p0x, p0y, w(second)),
                new MutableDouble3(p1x, p1y, w(third)),
                s0, s1);
        // The view index equals the solution count.
        if (nSolutions == 0) {
            out.mCurrentView = out.mExtremaViews[nSolutions];
            return out;
        }

        {
            // c01 and c02 are no longer needed and serve as temporaries; the 3D point is a0 + x *
            // axis0 + y * axis1.
            MutableDouble3 tmp0 = c01;
            MutableDouble3 tmp1 = c02;
            Vectors.mul(axis0, x(s0), tmp1);
            Vectors.mul(axis1, y(s0), tmp0);
            Vectors.add(tmp0, tmp1, tmp0);
            Vectors.add(a0, tmp0, tmp0);
            out1.set(x(tmp0), y(tmp0), z(tmp0), w(s0));
        }

        if (nSolutions == 1) {
            out.mCurrentView = out.mExtremaViews[nSolutions];
            return out;
        }
        assert nSolutions == 2;

        {
            // a2 and c02 are reused likewise, while a0 must stay intact because both mappings add
            // it.
            MutableDouble3 tmp0 = a2;
            MutableDouble3 tmp1 = c02;
            Vectors.mul(axis0, x(s1), tmp1);
            Vectors.mul(axis1, y(s1), tmp0);
            Vectors.add(tmp1, tmp0, tmp1);
            Vectors.add(a0, tmp1, tmp1);
            out2.set(x(tmp1), y(tmp1), z(tmp1), w(s1));
        }
        out.mCurrentView = out.mExtremaViews[nSolutions];
        return out;
    }

    /**
     * Planar counterpart of findExtrema_finite, with third as the reference input. The solver
     * outputs are divided by det at once, so the shifts below add them directly.
     */
    @Deprecated
    private int findExtremaA(Double3 first, Double3 second, Double3 third,
                             MutableDouble3 out1, MutableDouble3 out2)
    {
        // Move the input with the smallest w into third
        final Double3 minW12 = w(first) < w(second) ? first : second;
        if (w(minW12) < w(third)) {
            if (first == minW12) {
                first = third;
            } else {
                second = third;
            }
            third = minW12;
        }
        final double w1 = w(first);
        final double w2 = w(second);
        final double w3 = w(third);

        final double x3 = x(third);
        final double y3 = y(third);

        final double[] M = new double[6];
        {
            M[0 * 3 + 0] = x(first) - x3;
            M[0 * 3 + 1] = y(first) - y3;
            M[0 * 3 + 2] = w1 - w3;
            M[1 * 3 + 0] = x(second) - x3;
            M[1 * 3 + 1] = y(second) - y3;
            M[1 * 3 + 2] = w2 - w3;
        }
        final double[] c = new double[2];
        {
            // ci is (Δx^2 + Δy^2 - Δw^2) / 2, as in the 3D case.
            c[0] = 0.5 * (M[0] * M[0] + M[1] * M[1] - M[2] * M[2]);
            c[1] = 0.5 * (M[3] * M[3] + M[4] * M[4] - M[5] * M[5]);
        }
        final double[] result = new double[3 * 2];
        final double det = mLinearSolver2x3.solve(M, c, result);
        if (mNumericSecurity.failOnZero(det)) {
            return 0;
        }

        final double b0 = result[0] / det;
        final double b1 = result[1] / det;
        final double b2 = result[2] / det;
        final double f0 = result[3] / det;
        final double f1 = result[4] / det;
        final double f2 = result[5] / det;

        // Substituting into |s'|^2 = W'^2 gives the quadratic in t.
        final double a0 = b0 * b0 + b1 * b1 - b2 * b2;
        final double a1 = (b0 * f0 + b1 * f1 - b2 * f2) * 2;
        final double a2 = f0 * f0 + f1 * f1 - f2 * f2;
        final double[] roots = new double[2];
        final int nRealRoots = mQuadraticSolver.solve(a0, a1, a2, roots);
        if (nRealRoots == 0) {
            return 0;
        } else {
            final double r1 = roots[0];
            // roots[1] is read even with one root; the count and r1 == r2 checks below decide
            // whether it is used.
            final double r2 = roots[1];

            final double ax = x3 + (b0 + r1 * f0);
            final double bx = x3 + (b0 + r2 * f0);
            final double ay = y3 + (b1 + r1 * f1);
            final double by = y3 + (b1 + r2 * f1);
            final double aw = -w3 + (b2 + r1 * f2);
            final double bw = -w3 + (b2 + r2 * f2);

            // Keep only solutions whose w is not below -w3
            if (aw >= -w3) {
                out1.set(ax, ay, aw);
                if (nRealRoots < 2 || bw < -w3 || r1 == r2) {
                    return 1;
                } else {
                    out2.set(bx, by, bw);
                    return 2;
                }
            } else if (bw >= -w3) {
                out1.set(bx, by, bw);
                return 1;
            } else {
                return 0;
            }
        }
    }
}
