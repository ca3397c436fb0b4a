/*
 * Turns each region, a map from element type to an IntBuffer of encoded cell-slot faces or vertex
 * indices, into a Boundary, then passes all boundaries together to IntersectionsFinder. For each
 * region, computeBoundary maps the finite vertices, builds triangles at probe centers, and pairs
 * triangles sharing a vertex pair into edges. Only after that does it derive each edge's
 * clip-plane normals and arcs, appending the arcs to the edge's two vertices. Arcs are then
 * reordered per vertex and vertices sorted by arc count.
 */
package net.sf.ralnorex.analysis;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.sf.ralnorex.structure.Shortcuts;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble3;
import net.sf.ralnorex.util.ParallelismStrategy;
import net.sf.ralnorex.util.TriangulationUtil;
import net.sf.ralnorex.util.Vectors;

/**
 * A family of boundary surface drawing classes.
 */
/*package*/class BoundaryComputation {
    // the cell slots remaining when the given slot is removed
    private static final int[][] REM = {
            {1, 2, 3},
            {0, 2, 3},
            {0, 1, 3},
            {0, 1, 2},
    };
    /**
     * The constructor rejects any triangulation whose vertex 0 is not infinite.
     */
    private static final int INFINITE_VERTEX = 0;
    
    /**
     * Budget of pairwise arc comparisons in reorderArcsForRendering: 1000 to start, plus 64 after
     * each vertex.
     */
    private static final int INITIAL_COUNTDOWN_RECHARGE = 1000;
    private static final int COUNTDOWN_RECHARGE = 64;
    
    /**
     * Sorting with this brings all sides sharing a vertex pair together; since entries store (min,
     * max), the direction of a side does not matter.
     */
    private static final Comparator<GroupedTriangle> CMP_VERTEX_PAIRS = (a, b) -> {
        int a0 = a.getV0(), b0 = b.getV0();
        return a0 < b0 ? -1 : a0 > b0 ? 1 : Integer.compare(a.getV1(), b.getV1());
    };

    private static final Comparator<GroupedTriangle> CMP_ANGULAR_KEY = (a, b) -> Double.compare(a.getAngularKey(), b.getAngularKey());

    private final TriangulationData td;
    /**
     * Used only in createTriangles, where each parallel task writes its own result slots.
     */
    private final ParallelismStrategy PS;

    public BoundaryComputation(TriangulationData td, boolean parallelismAllowed) {
        this.PS = parallelismAllowed ? ParallelismStrategy.PARALLEL : ParallelismStrategy.SEQUENTIAL;
        this.td = td;
        if (!td.isInfiniteVertex(INFINITE_VERTEX)) {
            throw new IllegalArgumentException("The index of the infinite vertex shall be " + INFINITE_VERTEX + ".");
        }
    }

    /**
     * putIfAbsent keeps the first BVertex, so all entries naming a vertex share one object and one
     * arc list; infinite vertices are never mapped.
     */
    private void mapFiniteVertex(int v, Map<Integer, BVertex> dst) {
        if (td.isFiniteVertex(v)) {
            dst.putIfAbsent(v, new BVertex(v));
        }
    }

    /**
     * Boundaries follow the iteration order of regions. Intersections are computed only after
     * every boundary exists, from a supplier of indices 0 to n-1 and an index-to-boundary lookup.
     */
    public List<Boundary> computeBoundaries(Collection<? extends Map<ProbeRegions.ElementType, IntBuffer>> regions, double probeRadius) {
        int n = regions.size();
        Boundary[] ba = new Boundary[n];
        int i = 0;
        for (Map<ProbeRegions.ElementType, IntBuffer> ca : regions) {
            ba[i++] = computeBoundary(ca, probeRadius);
        }
        // Compute the intersections between the boundary triangles
        new IntersectionsFinder(td).computeIntersections(() -> IntStream.range(0, n).boxed(),
                index -> ba[index.intValue()]);
        return Arrays.asList(ba);
    }

    /**
     * Computes the molecular surface boundary for a given contiguous set of spherical
     * surface cells.
     *
     * @param region a collection of molecular surface elements that form a contiguous molecular surface
     * @param probeRadius the probe radius
     * @return a boundary, a contiguous molecular surface fragment
     */
    private Boundary computeBoundary(Map<ProbeRegions.ElementType, IntBuffer> region, double probeRadius) {
        // An empty CELL buffer yields the shared empty boundary without reading the other buffers.
        if (region.get(ProbeRegions.ElementType.CELL).limit() == 0) {
            return Boundary.emptyBoundary();
        }
        Map<Integer, BVertex> vm = createVertices(region);
        List<BVertex> vertices = new ArrayList<>(vm.values());
        List<BTriangle> triangles = createTriangles(region, probeRadius);
        // Nulls come from createTriangles when no probe is found or a two-probe entry does not get
        // exactly two.
        if (triangles.stream().anyMatch(t -> t == null)) {
            throw new IllegalArgumentException("Could not construct a boundary triangle.");
        }
        List<BEdge> edges = createEdges(region, triangles, vm);
        // Kept sequential because edges sharing a vertex append to the same unsynchronized
        // ArrayList of arcs.
        edges.stream().sequential().forEach(e -> computeGeometry(e, probeRadius));
        vertices.forEach(v -> v.trimToSize());
        reorderArcsForRendering(vertices);
        // Collections.sort is stable, so vertices with equal arc counts keep the HashMap's value
        // order.
        Collections.sort(vertices, (o1, o2) -> Integer.compare(o1.getArcs().size(), o2.getArcs().size()));
        return new Boundary(triangles, edges, vertices, probeRadius);
    }

    private List<BEdge> createEdges(Map<ProbeRegions.ElementType, IntBuffer> region, List<BTriangle> triangles, Map<Integer, BVertex> vm) {
        IntBuffer se = region.get(ProbeRegions.ElementType.SINGULAR_EDGE);
        // Capacity assumes each triangle side is shared by two triangles, plus room for the
        // singular entries.
        ArrayList<BEdge> result = new ArrayList<>(3 * triangles.size() / 2 + se.limit());
        if (!triangles.isEmpty()) {
            GroupedTriangle[] groups = groupTrianglesByEdges(triangles);
            GroupedTriangle ta = groups[0];
            int i0, i1 = 1;
            // ta is the first entry of the current run; the inner loop moves i1 to the first
            // different pair and ta with it. Keys (1,2),(1,2),(1,5),(1,5),(1,5),(1,5) give runs
            // [0,2) and [2,6); only the second is sorted.
            for (i0 = 0; i0 < groups.length; i0 = i1) {
                int v0 = ta.getV0();
                int v1 = ta.getV1();
                for (; i1 < groups.length; i1++) {
                    GroupedTriangle tb = groups[i1];
                    if (CMP_VERTEX_PAIRS.compare(ta, tb) != 0) {
                        ta = tb;
                        break;
                    }
                }
                int groupSize = i1 - i0;
                // An odd run also makes createEdgesForTriangleGroup throw, whether or not
                // assertions are enabled.
                assert (groupSize & 1) == 0;
                // a pair of triangles needs no sorting
                if (groupSize > 2) {
                    sortGroup(v0, v1, td, groups, i0, i1);
                }
                result.addAll(createEdgesForTriangleGroup(groups, i0, i1, vm));
            }
        }
        // The buffer is a flat list of vertex pairs; these edges get no triangles, so
        // computeGeometry gives them full circles. A pair naming an infinite vertex has no map
        // entry, and the BEdge constructor's null check throws.
        for (int i = 0; i < se.limit(); i += 2) {
            result.add(new BEdge(vm.get(se.get(i)), vm.get(se.get(i + 1)), null, null));
        }
        return result;
    }

    /**
     * Orders one run by the angle of each triangle center around the axis from the center of v0 to
     * that of v1, measured in the basis from computeOrthogonalVectors, so that neighbours can be
     * paired.
     */
    private static void sortGroup(int v0, int v1, TriangulationData td, GroupedTriangle[] groups,
                                  int i0, int i1) {
        Double4 g0 = Shortcuts.vg(td, v0);
        Double4 g1 = Shortcuts.vg(td, v1);
        Double3 o = Shortcuts.center(g0);
        Double3 axis = Vectors.sub(Shortcuts.center(g1), o);
        Double3[] uv = GeometryUtils.computeOrthogonalVectors(axis);
        MutableDouble3 c = new MutableDouble3();
        for (int i = i0; i < i1; i++) {
            GroupedTriangle gt = groups[i];
            Vectors.sub(gt.getCenter(), o, c);
            gt.setAngularKey(GroupedTriangle.computeAngularKey(uv[0], uv[1], c));
        }
        Arrays.sort(groups, i0, i1, CMP_ANGULAR_KEY);
        // If the segment between the first two triangles is invalid, move the first triangle to the end
        // so that the pairs are formed around the axis starting with a valid segment.
        GroupedTriangle gt0 = groups[i0];
        // Rotating left by one changes the pairing: A,B,C,D becomes B,C,D,A, giving pairs (B,C)
        // and (D,A) instead of (A,B) and (C,D).
        if (isFirstSegmentInvalid(td, gt0, groups[i0 + 1], o, uv[0], uv[1])) {
            for (int i = i0 + 1; i < i1; i++) {
                groups[i - 1] = groups[i];
            }
            groups[i1 - 1] = gt0;
        }
    }

    private static boolean isFirstSegmentInvalid(TriangulationData td, GroupedTriangle ga,
                                                 GroupedTriangle gb, Double3 o, Double3 au, Double3 av) {
        // The key of ga's getVR vertex is taken from the first three components of its Double4
        // relative to o; when it falls between the keys of ga and gb, the first segment counts as
        // invalid.
        Double4 g = Shortcuts.vg(td, ga.getVR());
        double pk = GroupedTriangle.computeAngularKey(au, av,
                new Double3(g.x0() - o.x0(), g.x1() - o.x1(), g.x2() - o.x2()));
        return testAngularKey(pk, ga.getAngularKey(), gb.getAngularKey());
    }

    /*
     * Tests whether x lies on the circular interval from low to high.
     */
    private static boolean testAngularKey(double x, double low, double high) {
        // Both ends are inclusive; when low exceeds high the interval wraps, so with low 5 and
        // high 1, x = 6 or 0.5 is inside and x = 3 is not.
        return low < high ? low <= x && x <= high : low <= x || x <= high;
    }

    /**
     * Pairs entries (gStart, gStart+1), (gStart+2, gStart+3) and so on, so a run of four yields
     * two edges whose vertices come from the first entry's stored pair.
     */
    private Collection<BEdge> createEdgesForTriangleGroup(GroupedTriangle[] groups, int gStart, int gEnd, Map<Integer, BVertex> vm) {
        int groupSize = gEnd - gStart;
        if ((groupSize & 1) != 0) {
            throw new IllegalArgumentException("Expected even number of triangles.");
        }
        Collection<BEdge> result = new ArrayList<>(groupSize / 2);
        for (int i = gStart; i < gEnd; i += 2) {
            GroupedTriangle gt1 = groups[i];
            GroupedTriangle gt2 = groups[i + 1];
            int va = gt1.getV0();
            int vb = gt1.getV1();
            result.add(new BEdge(vm.get(va), vm.get(vb), gt1.getTriangle(), gt2.getTriangle()));
        }
        return result;
    }

    /**
     * Emits three entries per triangle, one per side: side s joins the two vertices other than
     * slot s, stored as (min, max) together with s. The sort then puts all triangles sharing a
     * side into one run.
     */
    private static GroupedTriangle[] groupTrianglesByEdges(Collection<? extends BTriangle> triangles) {
        GroupedTriangle[] groups = new GroupedTriangle[3 * triangles.size()];
        int g_index = 0;
        int[] v = new int[3];
        final int[][] REM3 = { {1, 2}, {0, 2}, {0, 1} };
        for (BTriangle bt : triangles) {
            v[0] = bt.getGlobalVertex(0);
            v[1] = bt.getGlobalVertex(1);
            v[2] = bt.getGlobalVertex(2);
            for (int s = 0; s < v.length; s++) {
                int va = v[REM3[s][0]];
                int vb = v[REM3[s][1]];
                groups[g_index++] =
                        new GroupedTriangle(bt, Math.min(va, vb), Math.max(va, vb), s);
            }
        }
        Arrays.sort(groups, CMP_VERTEX_PAIRS);
        return groups;
    }

    private List<BTriangle> createTriangles(Map<ProbeRegions.ElementType, IntBuffer> ca, double rp) {
        IntBuffer b = ca.get(ProbeRegions.ElementType.TRIANGLE);
        IntBuffer[] b2 = {
                ca.get(ProbeRegions.ElementType.TRIANGLE_DEG),
                ca.get(ProbeRegions.ElementType.TRIANGLE_SPEC),
        };
        // TRIANGLE entries take one slot each at the front, then each TRIANGLE_DEG and each
        // TRIANGLE_SPEC entry takes two consecutive slots. With 3, 2 and 1 entries the array has 9
        // slots: 0-2, 3-6 and 7-8.
        BTriangle[] result = new BTriangle[b.limit() + 2 * (b2[0].limit() + b2[1].limit())];
        int groupId = ca.get(ProbeRegions.ElementType.CELL).limit() == 0 ? -1 :
                ca.get(ProbeRegions.ElementType.CELL).get(0);
        // Each task reads by absolute index and writes only result[i].
        PS.stream(IntStream.range(0, b.limit())).forEach(i -> {
            int cs = b.get(i);
            int c = TriangulationUtil.cell(cs);
            int s = TriangulationUtil.slot(cs);
            Double4 p = GeometryUtils.computeProbe(td, c, s, rp);
            // a missing probe leaves a null entry, rejected by the caller
            result[i] = p != null ? new BTriangle(td, cs, groupId, Shortcuts.center(p)) : null;
        });
        int base = b.limit();
        for (IntBuffer bi : b2) {
            int fbase = base;
            PS.stream(IntStream.range(0, bi.limit())).forEach(i -> {
                int base2 = fbase + 2 * i;
                int cs = bi.get(i);
                Double4[] p = GeometryUtils.computeProbes(td, TriangulationUtil.cell(cs), TriangulationUtil.slot(cs), rp);
                // Any other count leaves both slots null, which computeBoundary rejects.
                if (p.length == 2) {
                    result[base2] = new BTriangle(td, cs, groupId, Shortcuts.center(p[0]));
                    result[base2 + 1] = new BTriangle(td, cs, groupId, Shortcuts.center(p[1]));
                }
            });
            // fbase is copied per buffer because the lambda needs an effectively final value.
            base += bi.limit() * 2;
        }
        return Arrays.asList(result);
    }

    private Map<Integer, BVertex> createVertices(Map<ProbeRegions.ElementType, IntBuffer> ca) {
        Map<Integer, BVertex> map = new HashMap<>();
        for (IntBuffer b : new IntBuffer[] {
            ca.get(ProbeRegions.ElementType.TRIANGLE),
            ca.get(ProbeRegions.ElementType.TRIANGLE_DEG),
            ca.get(ProbeRegions.ElementType.TRIANGLE_SPEC),
        }) {
            for (int i = 0; i < b.limit(); i++) {
                int cs = b.get(i);
                int cell = TriangulationUtil.cell(cs);
                // REM[slot] gives the three cell slots other than the encoded one, the corners of
                // that face; mapFiniteVertex skips infinite ones.
                int[] R = REM[TriangulationUtil.slot(cs)];
                mapFiniteVertex(Shortcuts.cv(td, cell, R[0]), map);
                mapFiniteVertex(Shortcuts.cv(td, cell, R[1]), map);
                mapFiniteVertex(Shortcuts.cv(td, cell, R[2]), map);
            }
        }
        IntBuffer[] singulars = new IntBuffer[] {
                ca.get(ProbeRegions.ElementType.SINGULAR_EDGE),
                ca.get(ProbeRegions.ElementType.SINGULAR_VERTEX),
        };
        for (IntBuffer b : singulars) {
            for (int i = 0; i < b.limit(); i++) {
                mapFiniteVertex(b.get(i), map);
            }
        }
        return map;
    }

    private void computeGeometry(BEdge edge, double rp) {
        // STEP 1. Extract the vertices
        BVertex vertexA = edge.getVertex(0);
        BVertex vertexB = edge.getVertex(1);
        int va = vertexA.getGlobalIndex();
        int vb = vertexB.getGlobalIndex();
        if (!td.isFiniteVertex(va) || !td.isFiniteVertex(vb)) {
            throw new IllegalArgumentException("Expected two finite vertices");
        }
        Double4 sa = Shortcuts.vg(td, va);
        Double4 sb = Shortcuts.vg(td, vb);
        // STEP 2. Extract two adjacent boundary triangles with the same pair of vertices (va, vb)
        BTriangle t1 = edge.getTriangle(0);
        BTriangle t2 = edge.getTriangle(1);
        // A null triangle marks a singular edge; computeCircles supplies arc 0 for vertexA and arc
        // 1 for vertexB.
        if (t1 == null || t2 == null) {
            // Singular edge: full circles
            Arc[] arcs = GeometryUtils.computeCircles(sa, sb, rp);
            vertexA.getArcs().add(arcs[0]);
            vertexB.getArcs().add(arcs[1]);
            return;
        }
        int[] t1v = {
                t1.getGlobalVertex(0),
                t1.getGlobalVertex(1),
                t1.getGlobalVertex(2),
        };
        int[] t2v = {
                t2.getGlobalVertex(0),
                t2.getGlobalVertex(1),
                t2.getGlobalVertex(2),
        };
        // findSlots packs where va, vb and the third vertex sit; for t2 the third vertex is not
        // needed.
        int t1slots = findSlots(t1v, va, vb);
        int t1ia = getSlot(t1slots, 0);
        int t1ib = getSlot(t1slots, 1);
        int t1ic = getSlot(t1slots, 2);
        int t2slots = findSlots(t2v, va, vb);
        int t2ia = getSlot(t2slots, 0);
        int t2ib = getSlot(t2slots, 1);
        // getSlot on -1 gives 3 in every field, so this check must come before those indices are
        // used.
        if (t1slots == -1 || t2slots == -1) {
            throw new IllegalArgumentException("Slot not found");
        }
        if (t1v[t1ia] != va || t1v[t1ib] != vb || t2v[t2ia] != va || t2v[t2ib] != vb) {
            throw new IllegalArgumentException("The pair of triangles do not share the given pair of vertices");
        }
        // STEP 3. Prepare clip planes
        Double3 t1va = t1.getCornerVector(t1ia);
        Double3 t1vb = t1.getCornerVector(t1ib);
        Double3 t1vc = t1.getCornerVector(t1ic);
        Double3 t2va = t2.getCornerVector(t2ia);
        Double3 t2vb = t2.getCornerVector(t2ib);
        // The operands are crossed in opposite order for the two triangles; if t1's third corner
        // lies behind nA, both normals flip together, keeping their relative orientation.
        Double3 nA = Vectors.normalize(Vectors.cross(t1va, t1vb));
        Double3 nB = Vectors.normalize(Vectors.cross(t2vb, t2va));
        if (Vectors.dot(t1vc, nA) < 0.0) {
            // Orient the normals towards the third vertex of the first triangle
            nA = Vectors.mul(nA, -1.0);
            nB = Vectors.mul(nB, -1.0);
        }
        // Must be set before isConvex is called below, since isConvex returns false while normal 0
        // is null.
        edge.setTorusClipPlaneNormal(0, nA);
        edge.setTorusClipPlaneNormal(1, nB);
        // STEP 4. Compute the arcs
        Arc[] arcs = GeometryUtils.computeArcs(sa, sb, rp, t1va, t2va, t1vb, t2vb, edge.isConvex());
        vertexA.getArcs().add(arcs[0]);
        vertexB.getArcs().add(arcs[1]);
    }

    /**
     * Each arc's minVal is its smallest absolute dot product of sphere clip-plane normals with any
     * arc, itself included, and the arc with the largest minVal is swapped to the front. The
     * countdown carries over between vertices: with 1000 left, a vertex with 40 arcs stops after
     * arcs 0 to 24 and chooses among them, and the next vertex starts with 64. Lists with zero or
     * one arc are left unchanged.
     */
    private void reorderArcsForRendering(List<BVertex> vertexList) {
        // For each vertex, move the arc whose sphere clip plane is least aligned with the others
        // to the front; the pairwise comparisons are limited by a countdown budget.
        int countdown = INITIAL_COUNTDOWN_RECHARGE;
        FloatBuffer scpA = FloatBuffer.allocate(4);
        FloatBuffer scpB = FloatBuffer.allocate(4);
        for (BVertex v : vertexList) {
            List<Arc> arcs = v.getArcs();
            int chosen = -1;
            float maxVal = Float.NEGATIVE_INFINITY;
            for (int ai = 0; ai < arcs.size(); ai++) {
                Arc a = arcs.get(ai);
                float minVal = Float.POSITIVE_INFINITY;
                for (int bi = 0; bi < arcs.size(); bi++) {
                    Arc b = arcs.get(bi);
                    a.copySphereClipPlane(scpA, 0);
                    b.copySphereClipPlane(scpB, 0);
                    minVal = Math.min(minVal, dot3(scpA, scpB));
                    // If the budget runs out partway through an arc, that arc's minVal covers only
                    // the arcs compared so far.
                    if (--countdown <= 0) {
                        break;
                    }
                }
                if (minVal > maxVal) {
                    maxVal = minVal;
                    chosen = ai;
                }
                if (countdown <= 0) {
                    break;
                }
            }
            if (chosen > 0) {
                // Swap the first arc and the chosen arc
                Arc firstArc = arcs.get(0);
                arcs.set(0, arcs.get(chosen));
                arcs.set(chosen, firstArc);
            }
            // Caps at Integer.MAX_VALUE so that the recharge cannot overflow.
            countdown = Integer.MAX_VALUE - COUNTDOWN_RECHARGE > countdown ? countdown + COUNTDOWN_RECHARGE : Integer.MAX_VALUE;
        }
    }

    /**
     * Only the first three components enter, and the absolute value makes opposite normals count
     * as fully aligned.
     */
    private static float dot3(FloatBuffer va, FloatBuffer vb) {
        // absolute value of the dot product of the plane normals
        return Math.abs(va.get(0) * vb.get(0) + va.get(1) * vb.get(1) + va.get(2) * vb.get(2));
    }

    /*
     * Packs the slots of va, vb and the remaining vertex into 2-bit fields
     * (bits 0-1, 2-3 and 4-5), or returns -1 when the pair is not found.
     */
    private static int findSlots(int[] v, int va, int vb) {
        // Example: v = {7, 3, 9}, va = 3, vb = 9 matches a1 && b2, giving 1 | 2 << 2 = 9, from
        // which getSlot reads 1, 2 and 0.
        boolean a0 = v[0] == va;
        boolean b0 = v[0] == vb;
        boolean a1 = v[1] == va;
        boolean b1 = v[1] == vb;
        boolean a2 = v[2] == va;
        boolean b2 = v[2] == vb;
        return a0 && b1 ? 1 << 2 | 2 << 4 :
                a0 && b2 ? 2 << 2 | 1 << 4 :
                a1 && b0 ? 1 | 2 << 4 :
                a1 && b2 ? 1 | 2 << 2 :
                a2 && b0 ? 2 | 1 << 4 :
                a2 && b1 ? 2 | 1 << 2 : -1;
    }

    private static int getSlot(int slots, int i) {
        return slots >> (i << 1) & 3;
    }
}
