package net.sf.ralnorex.util;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.Factory;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble3;
import net.sf.ralnorex.tuples.MutableDouble4;

/**
 * Finds the most infinity-right vertex w.r.t. start cell given by (CG_start;
 * slot). So, it implements lazy evaluation, so any number of vertices, which
 * share same start cell, can be tested for infiniy-right condition and finally;
 * the min vertex and result cell can be fetched back.
 *
 * Vertices of the start facet are refused.
 *
 */
public class AngularMinimizer {

    /**
     * A vertex with ID 0 is treated as the vertex at infinity.
     */
    private static final int INFINITE_VERTEX_ID = 0;
    private static final int INVALID_ID = -1;
    /**
     * Fourth point given to findExtrema when computing the infinity directions: no position,
     * infinite weight.
     */
    private static final Double4 INF_WPOINT
            = new MutableDouble4(Double.NaN, Double.NaN, Double.NaN, Double.POSITIVE_INFINITY);
    private static final int NUM_FV_FIELDS = 4; //Constant

    private final EquidistanceAnalyzer mEA;

    private final AngularComparer mComparer;

    //Immutable, (supposed) set from initialize()
    private final MutableDouble4 mStartCellGeometry = new MutableDouble4(Double4.NaN);
    private int mStartOrientation = 0;

    //Immutable, computed separately
    private final MutableDouble3 mInfinityNear = new MutableDouble3(Double3.NaN);
    private final MutableDouble3 mInfinityFar = new MutableDouble3(Double3.NaN);

    //Current testing vertex
    private Vertex mCandidateVertex = null;
    private final MutableDouble4 mCandidateGeometry = new MutableDouble4(Double4.NaN);
    private final MutableDouble3 mCandidateDirection = new MutableDouble3(Double3.NaN);

    //Temporary storage
    private final MutableDouble3[] mTmp1 = {new MutableDouble3(), new MutableDouble3()};

    /**
     * Overwritten by makeCell on every update.
     */
    private final Double4[] mTmp2 = new Double4[NUM_FV_FIELDS];

    private final EquidistanceAnalyzer.Extrema mTmpEAResult;

    //Free vertices defining same start cell
    private final Vertex[] mFV = new Vertex[NUM_FV_FIELDS];
    /**
     * Holds -1 until initialize fills in the facet IDs.
     */
    private final int[] mFVI = new int[]{INVALID_ID, INVALID_ID, INVALID_ID, INVALID_ID};
    private final Double4[] mFVG = new Double4[NUM_FV_FIELDS];

    public AngularMinimizer() {
        mTmpEAResult = new EquidistanceAnalyzer.Extrema();
        mComparer = new AngularComparer();
        mEA = new EquidistanceAnalyzer();
    }

    /**
     * Vertices and their geometries are shared with m. The mutable tuples and the comparer are
     * copied.
     */
    public AngularMinimizer(AngularMinimizer m) {
        mTmpEAResult = new EquidistanceAnalyzer.Extrema();
        mEA = new EquidistanceAnalyzer();

        mCandidateDirection.set(m.mCandidateDirection);
        mCandidateGeometry.set(m.mCandidateGeometry);
        mCandidateVertex = m.mCandidateVertex;
        mComparer = new AngularComparer(m.mComparer);

        for (int i = 0; i < NUM_FV_FIELDS; ++i) {
            mFV[i] = m.mFV[i];
            mFVG[i] = m.mFVG[i];
        }
        for (int i = 0; i < mFVI.length; ++i) {
            mFVI[i] = m.mFVI[i];
        }
        mInfinityFar.set(m.mInfinityFar);
        mInfinityNear.set(m.mInfinityNear);
        mStartCellGeometry.set(m.mStartCellGeometry);
        mStartOrientation = m.mStartOrientation;
    }

    /**
     * Setups minimizer for computing minimum for Cell c by slot.
     *
     * @param c cell under test
     * @param slot slot to test
     */
    public void initialize(Cell c, int slot) {
        // Order matters here. initInfinity reads mFVG, filled by initStartCell, and compares with
        // mComparer, so both must be set first.
        mCandidateVertex = null;
        mComparer.initialize(c, slot);
        initStartCell(c, slot);
        initInfinity(mComparer, mFVG[0], mFVG[1], mFVG[2]);
    }

    /**
     * Returns a free vertices from {@link #initialize } stage. Free means
     * that a such vertices can be reused to create another Voronoi cells.
     *
     * @param slot check 0-3 range
     * @return free vertex with given slot
     */
    public Vertex getFacetVertex(int slot) {
        // Slots 0 to 2 are the facet and slot 3 is the vertex opposite it. Other values throw
        // ArrayIndexOutOfBoundsException.
        return mFV[slot];
    }

    /**
     * Stores the vertices of start cell c, the one opposite to slot last.
     */
    private void initStartCell(Cell c, int slot) {
        //Order of other 3 vertices must guarantee correct orientation
        //of resulting cell.
        final int s0, s1, s2, s3;
        // Same orders as REM in AngularComparatorFactory: the three facet slots ascending, the
        // given slot last.
        switch (slot) {
            case 0:
                s0 = 1;
                s1 = 2;
                s2 = 3;
                s3 = 0;
                break;
            case 1:
                s0 = 0;
                s1 = 2;
                s2 = 3;
                s3 = 1;
                break;
            case 2:
                s0 = 0;
                s1 = 1;
                s2 = 3;
                s3 = 2;
                break;
            case 3:
                s0 = 0;
                s1 = 1;
                s2 = 2;
                s3 = 3;
                break;

            default:
                throw new IllegalArgumentException("Wrong slot");
        }

        Vertex fv0 = c.getVertex(s0);
        Vertex fv1 = c.getVertex(s1);
        Vertex fv2 = c.getVertex(s2);
        Vertex fv3 = c.getVertex(s3);

        mFV[0] = fv0;
        mFV[1] = fv1;
        mFV[2] = fv2;
        mFV[3] = fv3;

        mFVG[0] = fv0.getGeometry();
        mFVG[1] = fv1.getGeometry();
        mFVG[2] = fv2.getGeometry();
        mFVG[3] = fv3.getGeometry();

        mFVI[0] = fv0.getID();
        mFVI[1] = fv1.getID();
        mFVI[2] = fv2.getID();
        mFVI[3] = fv3.getID();

        mStartCellGeometry.set(c.getGeometry());
        mStartOrientation = c.getOrientation(slot);
    }

    /**
     * Tests vertex in order to it's candidacy. Internal, not computed before or
     * computed before, but with higher angle.
     *
     * @param v vertex to test
     * @return true if was updated
     */
    public boolean update(Vertex v) {
        if (v == null) {
            return false;
        }

        final int vertexId = v.getID();
        final AngularComparer cmp = mComparer;

        // Only the facet vertices are refused. The opposite vertex mFVI[3] is still tested, with
        // the start cell geometry skipped.
        if (mFVI[0] == vertexId || mFVI[1] == vertexId || mFVI[2] == vertexId) {
            //Refuse fast for vertices which share same start cell
            return false;
        }

        Double4 geometry = null;
        Double3 vec = null;

        // The vertex at infinity is tested by the near infinity direction with an infinite weight.
        // It is rejected when initialize produced no infinity vectors.
        if (vertexId == INFINITE_VERTEX_ID) {
            if (!hasInfinityVectors()) {
                return false;
            }
            vec = mInfinityNear;
            assert (!cmp.getStart().equals(vec));
            geometry = new Double4(vec.x0(), vec.x1(), vec.x2(), Double.POSITIVE_INFINITY);
        } else {
            Double4[] p = mTmp2;
            makeCell(v, p);

            //The vertex opposite to the start facet gives the start cell topology
            boolean isStartCellTopology = vertexId == mFVI[3];

            //Due to shortcut, p[0].equals(mStartCellGeometry) check is not correct
            //overall (mmm, isVoid(p) can be correct!)
            int i = 0;

            // mTmp1 has two slots, so at most two extrema may pass the skip test below. A kept vec
            // lives in mTmp1 only until the next update, which is why it is copied into
            // mCandidateDirection.
            Double4[] extrema = mEA.findExtrema(p[0], p[1], p[2], p[3], mTmpEAResult).toArray();
            for (Double4 ex : extrema) {
                //Skip start cell 
                if (!isStartCellTopology ||
                        !mStartCellGeometry.equals(ex)) {
                    Double3 tmp = makeVector(ex, mTmp1[i++]);

                    // A negative result means tmp precedes vec, so the earliest extremum in
                    // angular order is kept.
                    if (geometry == null || cmp.compare(tmp, vec) < 0) {
                        geometry = ex;
                        vec = tmp;
                    }
                }
            }

            if (geometry == null) {
                //No success alternatives (duplicated or void point)
                return false;
            }
        }

        //Check
        if (mCandidateVertex != null) {
            // Ties keep the current candidate, so among equal directions the first vertex tested
            // wins.
            int cmpResult = cmp.compare(mCandidateDirection, vec);
            if (cmpResult <= 0) {
                return false; //there is a lice more/similar one
            }
        }

        // In regard to candidate vector is more-right and in regard to itself
        // overall, w.r.t start cell, but overall
        // (didn't check for vertex equality up to this moment!)
        mCandidateVertex = v;
        mCandidateDirection.set(vec);
        mCandidateGeometry.set(geometry);
        return true;
    }

    /**
     * Not null if update was done for vertex or null otherwise.
     *
     * @return right-most cell right out of initialize step with applied updates
     * or null if no candidates found. The element stored inside cell is "the
     * same" object as created in start cell.
     */
    public Cell getResult() {
        //FV = Free verticies
        //Local variables for performance
        Vertex[] fv = mFV;
        int[] fvi = mFVI;

        Vertex v = mCandidateVertex;
        Double4 cg = mCandidateGeometry;
        Factory factory = Factory.DEFAULT;

        if (v == null) {
            return null;
        }

        final int vi = v.getID();
        final int or = mStartOrientation;

        // Places v among the facet vertices by ID, assuming fvi[0] < fvi[1] < fvi[2]. Putting v at
        // position 1 or 3 is an odd permutation, so the orientation sign flips. For example, facet
        // IDs 5, 9, 12 with v = 10 give fv0, fv1, v, fv2 with the same sign.
        if (vi < fvi[1]) {
            if (vi < fvi[0]) {
                return factory.createCell(cg, v, fv[0], fv[1], fv[2], or);
            } else {
                return factory.createCell(cg, fv[0], v, fv[1], fv[2], -or);
            }
        }
        if (vi < fvi[2]) {
            return factory.createCell(cg, fv[0], fv[1], v, fv[2], or);
        } else {
            return factory.createCell(cg, fv[0], fv[1], fv[2], v, -or);
        }
    }

    /*
     * Two possible situations:
     *  1 - All exrema are equal;
     *  2 - Each of two exremum are valid
     */
    private void initInfinity(AngularComparer cmp, Double4 p1, Double4 p2, Double4 p3) {
        // Double4.NaN serves as a sentinel and is compared by reference, not by value.
        Double4 tmp1 = Double4.NaN;
        Double4 tmp2 = Double4.NaN;

        // With assertions enabled, a third extremum fails the assert below.
        for (Double4 ex : mEA.findExtrema(INF_WPOINT, p1, p2, p3, mTmpEAResult).toArray()) {
            if (tmp1 == Double4.NaN) {
                tmp1 = ex;
            } else if (tmp2 == Double4.NaN) {
                tmp2 = ex;
            } else {
                assert (false);
            }
        }

        MutableDouble3 inf1 = mInfinityNear;
        MutableDouble3 inf2 = mInfinityFar;
        // If no extremum was found, both vectors stay NaN, which hasInfinityVectors reports as
        // undefined.
        inf1.set(tmp1.x0(), tmp1.x1(), tmp1.x2());
        inf2.set(tmp2.x0(), tmp2.x1(), tmp2.x2());

        if (tmp1 == Double4.NaN || tmp2 == Double4.NaN) {
            assert (tmp1 == tmp2 || (tmp1 != Double4.NaN && tmp2 != Double4.NaN));
            return;
        }

        assert (!inf1.equals(inf2));
        Double3 vs = cmp.getStart();

        // After this, near is never the start vector. When far is not the start either, near does
        // not sort after far.
        if (vs.equals(inf1) || (!vs.equals(inf2) && cmp.compare(inf2, inf1) < 0)) {
            //Swap
            inf2.set(tmp1.x0(), tmp1.x1(), tmp1.x2());
            inf1.set(tmp2.x0(), tmp2.x1(), tmp2.x2());
        }
    }

    private Double3 makeVector(Double4 wPoint, MutableDouble3 out) {
        out.set(wPoint.x0(), wPoint.x1(), wPoint.x2());

        // Points at infinity keep their raw xyz as a direction. Finite points become unit vectors
        // from the comparator origin; for example, (1,3,4) with origin (1,0,0) gives (0, 0.6,
        // 0.8).
        if (!Double.isInfinite(wPoint.x3())) {
            Vectors.sub(out, mComparer.getOrigin(), out);
            Vectors.normalize(out);
        }

        return out;
    }

    /**
     * Checks the immutable fields which describe infinity-infinity behaviour.
     * They are computed at initialize() stage.
     *
     * @return false if infinity vectors are not defined.
     */
    public boolean hasInfinityVectors() {
        // A NaN first component means initialize found no infinity directions.
        return !Double.isNaN(mInfinityNear.x0());
    }

    public Double3 getInfinityVector(int slot) {
        switch (slot) {
            case 0:
                return mInfinityNear;
            case 1:
                return mInfinityFar;
            default:
                throw new IllegalArgumentException("Wrong slot, only 0 or 1 is allowed.");
        }
    }

    /**
     * Uses the same placement rule as getResult, so the tetrahedron tested matches the cell
     * created later.
     */
    private void makeCell(Vertex v, Double4[] out) {
        final int vID = v.getID();
        final Double4 vG = v.getGeometry();
        final int[] fvi = mFVI;
        final Double4[] fvg = mFVG;

        if (vID < fvi[1]) {
            if (vID < fvi[0]) {
                out[0] = vG;
                out[1] = fvg[0];
                out[2] = fvg[1];
                out[3] = fvg[2];
            } else {
                out[0] = fvg[0];
                out[1] = vG;
                out[2] = fvg[1];
                out[3] = fvg[2];
            }
        } else if (vID < fvi[2]) {
            out[0] = fvg[0];
            out[1] = fvg[1];
            out[2] = vG;
            out[3] = fvg[2];
        } else {
            out[0] = fvg[0];
            out[1] = fvg[1];
            out[2] = fvg[2];
            out[3] = vG;
        }
    }

}
