/*
 * Finds the local minima and maxima on each triangular face of a weighted triangulation and links
 * them into chains of nodes. Each maximum then gets a bridge target. Node numbers below
 * t.countCells() stand for cells, and t.countCells() + i stands for extremum i.
 * setTriangulationData must be called before build(). build() fills ex and csToExtrema, which the
 * getters return and which hold null before the first build. computeLocalExtremaAndBridges finds
 * and chains the extrema per configuration, stores them in prefix-sum order, and then runs
 * buildBridges. buildBridges groups triangles by elliptic vertex pairs and gives each local
 * maximum a target node.
 */
package net.sf.ralnorex.structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.stream.IntStream;

import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.arrays.JoinArray2D;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.util.AngularComparator;
import net.sf.ralnorex.util.AngularComparatorFactory;
import net.sf.ralnorex.util.EquidistanceAnalyzer;
import net.sf.ralnorex.util.IndexIntervals;
import net.sf.ralnorex.util.ParallelismStrategy;
import net.sf.ralnorex.util.PrefixArrayUtil;
import net.sf.ralnorex.util.TriangulationUtil;

public class ExtremalPointsBuilder {
    /**
     * Row k lists the two positions of a vertex triple other than k, so
     * REM3[ellipticPairSlot(...)] gives the two vertices that stay in the chosen pair.
     */
    private final static int[][] REM3 = new int[][]{
            { 1, 2 },
            { 0, 2 },
            { 0, 1 }
    };
    /**
     * Row k lists the three cell-vertex positions other than slot k, which are the vertices of the
     * face opposite that slot.
     */
    private final static int[][] REM4 = new int[][]{
            { 1, 2, 3 },
            { 0, 2, 3 },
            { 0, 1, 3 },
            { 0, 1, 2 }
    };
    private final static LocalExtremum[] LE_EMPTY = {};
    private final static TriangleEP[] EP_EMPTY = {};

    /**
     * Starts as sequential, and setParallelismStrategy turns null back into sequential, so PS is
     * never null when build runs.
     */
    private ParallelismStrategy PS = ParallelismStrategy.SEQUENTIAL;
    private TriangulationData t;
    private ExtremalPoints ex;
    /**
     * Maps each configuration index cs to the range of extrema it owns in the flat list: base(cs)
     * is the first index and count(cs) is the length.
     */
    private IndexIntervals csToExtrema;

    public ExtremalPointsBuilder setParallelismStrategy(ParallelismStrategy ps) { PS = ps != null ? ps : ParallelismStrategy.SEQUENTIAL; return this; }
    public ExtremalPointsBuilder setTriangulationData(TriangulationData td) { t = td; return this; }
    public TriangulationData getTriangulationData() { return t; }

    /**
     * Rebuilds ex and csToExtrema from scratch on each call, and returns this so calls can be
     * chained.
     */
    public ExtremalPointsBuilder build() {
        if (t == null)
            throw new IllegalArgumentException("Triangulation data is not set");
        final int nc = t.countCells();
        if (nc < 0 || nc > TriangulationUtil.MAX_CELLS)
            throw new IllegalArgumentException("Bad number of triangulation cells: " + nc);

        // An empty triangulation gets an empty result and an empty index map, so the getters
        // return non-null values here too.
        if (nc == 0) {
            ex = new DefaultExtremalPoints(Collections.<LocalExtremum>emptyList());
            csToExtrema = PrefixArrayUtil.wrap(new int[0]);
        } else {
            computeLocalExtremaAndBridges();
        }
        return this;
    }

    public ExtremalPoints getExtremalPoints() { return ex; }
    public IndexIntervals getIndexIntervals()  { return csToExtrema; }

    private void computeLocalExtremaAndBridges() {
        // Each cell has four slots, so configuration indices run over 4 * countCells values.
        final int ncs = 4 * t.countCells();
        final int[] prefixSum = new int[ncs];
        final LocalExtremum[][] extrema = new LocalExtremum[ncs][];

        // Configurations that fail the filter keep a count of 0 and a null extrema entry, and
        // length(null) reads as 0 later.
        PS.stream(IntStream.range(0, ncs))
                .filter(cs -> isConfigurationForProcessing(cs))
                .forEach(cs -> {
                    LocalExtremum[] a = extrema[cs] = computeLocalExtrema(TriangulationUtil.cell(cs), TriangulationUtil.slot(cs));
                    prefixSum[cs] = length(a);
                });
        // Must run after every count is written. The last entry is then read as the running total,
        // so an overflowed sum shows up as negative.
        PS.prefixSum(prefixSum);

        // a negative total means the prefix sum overflowed
        final int nExtrema = prefixSum[prefixSum.length - 1];
        if (nExtrema < 0) throw new ArithmeticException("Integer overflow, too many local extrema");
        csToExtrema = PrefixArrayUtil.wrap(prefixSum);

        // Pre-filled with nulls so that set(base + i, ...) can place each extremum at its
        // prefix-sum position in any processing order.
        List<LocalExtremum> localExtrema = new ArrayList<>(nExtrema);
        for (int i = 0; i < nExtrema; i++)
            localExtrema.add(null);

        PS.stream(IntStream.range(0, ncs))
                .forEach(cs -> {
                    LocalExtremum[] a = extrema[cs];
                    assert length(a) == csToExtrema.count(cs);

                    if (length(a) == 0)
                        return; // nothing to do here

                    int startCell = TriangulationUtil.cell(cs);
                    int endCell = Shortcuts.cn(t, startCell, TriangulationUtil.slot(cs));
                    // A degenerated cell closes its extrema into a ring. Any other configuration
                    // runs from the start cell to the neighbour across the slot.
                    boolean isLoop = t.isDegeneratedCell(startCell);
                    int base = csToExtrema.base(cs);

                    for (int i = 0; i < length(a); i++) {
                        LocalExtremum le = a[i];

                        if (isLoop) {
                            // Wraps around within the ring. For example, with two extrema at base
                            // 5, both prev and next of index 0 are 6, and both of index 1 are 5.
                            le.setPrev(extremumToNode(base + (length(a) + i - 1) % length(a)));
                            le.setNext(extremumToNode(base + (length(a) + i + 1) % length(a)));
                        } else {
                            // The first extremum links back to the start cell node and the last
                            // links forward to the neighbour cell node. Both are below countCells,
                            // so both read as cells.
                            le.setPrev(i == 0 ? startCell : extremumToNode(base + i - 1));
                            le.setNext(i == length(a) - 1 ? endCell : extremumToNode(base + i + 1));
                        }

                        LocalExtremum x = localExtrema.set(base + i, le);
                        // Each flat index must be written exactly once, which the disjoint base
                        // ranges from the prefix sum provide.
                        assert x == null;
                    }
                });

        ex = new DefaultExtremalPoints(localExtrema);
        buildBridges(localExtrema);
    }

    private void buildBridges(List<LocalExtremum> extrema) {
        final int ncs = t.countCells() * 4;
        // Uses the same filter as the extrema pass, so these are exactly the triangles that may
        // own extrema.
        final int[] csOfTriangles = PS.stream(IntStream.range(0, ncs))
                .filter(cs -> isConfigurationForProcessing(cs))
                .toArray();
        if (csOfTriangles.length == 0)
            return;
        final int[] csWithLocalMaxima = PS.stream(Arrays.stream(csOfTriangles))
                .filter(cs -> hasLocalMaximum(cs))
                .toArray();
        if (csWithLocalMaxima.length == 0)
            return; // no local max - avoid unnecessary computations

        // Joins positions and weights into four columns per vertex (x, y, z, weight), which
        // diameter reads as columns 0 to 3.
        Array2D xyr = new JoinArray2D(t.vertexPositions(), t.vertexWeights());

        /*
            For all triangles with at least one local maximum in interior, compute the elliptic pairs
         */
        final boolean[] vmarks = new boolean[t.countVertices()];
        // Keeps the pair found for each triangle with a maximum, indexed like csWithLocalMaxima.
        // The sorted distinct copy serves as the key set for binary searches.
        long[] ellipticPairs = new long[csWithLocalMaxima.length];
        long[] sortedEllipticPairs = PS.sortedDistinct(PS.stream(IntStream.range(0, csWithLocalMaxima.length))
                .mapToLong(i -> {
                    final int cs = csWithLocalMaxima[i];
                    final int cell = TriangulationUtil.cell(cs);
                    final int slot = TriangulationUtil.slot(cs);
                    final int[] R3 = REM4[slot];
                    final int[] v = new int[] {
                            Shortcuts.cv(t, cell, R3[0]),
                            Shortcuts.cv(t, cell, R3[1]),
                            Shortcuts.cv(t, cell, R3[2])
                    };
                    // ellipticPairSlot returns the position of the vertex left out, so R2 holds
                    // the two positions that form the widest pair.
                    final int[] R2 = REM3[ellipticPairSlot(v[0], v[1], v[2], xyr)];
                    final int va = v[R2[0]];
                    final int vb = v[R2[1]];
                    // Marks every vertex that belongs to some elliptic pair, so grouping can skip
                    // edges whose ends are not both marked.
                    vmarks[va] = true;
                    vmarks[vb] = true;
                    return ellipticPairs[i] = TriangulationUtil.makeSortedPair(va, vb);
                })
                .toArray());

        /*
            Collect all triangles by the elliptic pair
         */
        TriangleEP[][] groups = groupTrianglesByEllipticPairs(csOfTriangles, vmarks, sortedEllipticPairs);

        /*
            Sort elliptic loops at infinity
         */
        EllipticLoopInf[] sortedLoopsAtInfinity = sortEllipticLoopsAtInfinity();

        /*
            For all triangles with at least one local maximum in interior, find a bridge target
         */
        PS.stream(IntStream.range(0, csWithLocalMaxima.length))
                .forEach(i -> {
                    // The bridge pass reads each triangle's own pair by i, and its group index
                    // comes from a search in the sorted distinct pairs.
                    long ep = ellipticPairs[i];
                    int cs = csWithLocalMaxima[i];
                    int iMax = findMax(cs);
                    int bridgeStartNode = extremumToNode(iMax);

                    final int[] R3 = REM4[TriangulationUtil.slot(cs)];
                    final int cell = TriangulationUtil.cell(cs);
                    final int v0 = Shortcuts.cv(t, cell, R3[0]);
                    final int v1 = Shortcuts.cv(t, cell, R3[1]);
                    final int v2 = Shortcuts.cv(t, cell, R3[2]);

                    final int va = TriangulationUtil.getFirst(ep);
                    final int vb = TriangulationUtil.getSecond(ep);
                    // vc is the triangle's vertex outside the pair. findBridgeTarget ignores it so
                    // the search never returns to the starting triangle's own third vertex.
                    final int vc = TriangulationUtil.getThird(v0, v1, v2, va, vb);
                    // Always finds the pair, because ep was one of the values passed to
                    // sortedDistinct.
                    final int grpIndex = Arrays.binarySearch(sortedEllipticPairs, ep);
                    assert vmarks[va] && vmarks[vb] && vc != -1;

                    // Tries the triangles that share the pair first. If they yield -1, it looks up
                    // a degenerated infinite cell with the same pair.
                    int bridgeTargetNode = findBridgeTarget(va, vb, vc, getGeometry(iMax), groups[grpIndex]);
                    if (bridgeTargetNode == -1) {
                        // try the elliptic loops at infinity
                        int idx = Arrays.binarySearch(sortedLoopsAtInfinity,
                                new EllipticLoopInf(va, vb, -1)
                        );
                        if (idx >= 0)
                            bridgeTargetNode = sortedLoopsAtInfinity[idx].cell;
                    }

                    assert bridgeTargetNode != bridgeStartNode && bridgeTargetNode != -1;
                    // nodeToExtremum undoes extremumToNode, giving back iMax. The cast relies on
                    // findMax only returning entries for which ex.isMax holds.
                    LocalMax b = ((LocalMax) extrema.get(nodeToExtremum(bridgeStartNode)));
                    b.setBridgeTarget(bridgeTargetNode);
                    b.setEllipticPair(ep);
                });
    }

    /**
     * Collect all triangles from {@code csOfTriangles}.
     * Each triangle consists of three distinct vertices.
     * Find all distinct elliptic pairs among those vertices.
     * Group triangles by elliptic pairs.
     *
     * @param csOfTriangles integer array uniquely identifying each triangle in the triangulation
     * @param vmarks the vertex is an array index, value is {@code true} iff vertex participate in building bridges
     * @param sortedEllipticPairs a sorted list of elliptic pairs
     * @return for each index into {@code sortedEllipticPairs}, the triangles containing that elliptic pair
     */
    private TriangleEP[][] groupTrianglesByEllipticPairs(int[] csOfTriangles, boolean[] vmarks, long[] sortedEllipticPairs) {
        // Keeps only triangles with at least one edge whose pair exists. binarySearch gives a
        // negative value for a missing pair, so only a value of 0 or more counts as a group index.
        final TriangleEP[] triangles = PS.stream(Arrays.stream(csOfTriangles))
                .mapToObj(cs -> {
                    final int c = TriangulationUtil.cell(cs);
                    final int s = TriangulationUtil.slot(cs);
                    final int[] R3 = REM4[s];
                    final int v0 = Shortcuts.cv(t, c, R3[0]);
                    final int v1 = Shortcuts.cv(t, c, R3[1]);
                    final int v2 = Shortcuts.cv(t, c, R3[2]);
                    final boolean m0 = vmarks[v0];
                    final boolean m1 = vmarks[v1];
                    final boolean m2 = vmarks[v2];
                    final int ep0 = m0 && m1  ? Arrays.binarySearch(sortedEllipticPairs, TriangulationUtil.makeSortedPair(v0, v1)) : -1;
                    final int ep1 = m0 && m2  ? Arrays.binarySearch(sortedEllipticPairs, TriangulationUtil.makeSortedPair(v0, v2)) : -1;
                    final int ep2 = m1 && m2  ? Arrays.binarySearch(sortedEllipticPairs, TriangulationUtil.makeSortedPair(v1, v2)) : -1;
                    final int maxEp = Math.max(ep0, Math.max(ep1, ep2));
                    if (maxEp < 0)
                        return null;
                    else
                        return new TriangleEP(cs, ep0, ep1, ep2);
                })
                .filter(o -> o != null)
                .toArray(TriangleEP[]::new);
        // The first pass counts how many triangles fall in each group. A triangle can count toward
        // up to three groups, one per edge.
        final AtomicIntegerArray cnt = new AtomicIntegerArray(sortedEllipticPairs.length);
        PS.stream(Arrays.stream(triangles))
                .forEach(o -> {
                    if (o.ep0 >= 0)
                        cnt.incrementAndGet(o.ep0);
                    if (o.ep1 >= 0)
                        cnt.incrementAndGet(o.ep1);
                    if (o.ep2 >= 0)
                        cnt.incrementAndGet(o.ep2);
                });
        final TriangleEP[][] groups = new TriangleEP[sortedEllipticPairs.length][];
        // Empty groups share EP_EMPTY instead of getting a zero-length array each.
        PS.setAll(groups, i -> {
            int n = cnt.get(i);
            return n == 0 ? EP_EMPTY : new TriangleEP[n];
        });
        // Each decrement hands out a distinct slot from count-1 down to 0, so every group ends up
        // full and all counters end at zero.
        PS.stream(Arrays.stream(triangles))
                .forEach(o -> {
                    if (o.ep0 >= 0)
                        groups[o.ep0][cnt.decrementAndGet(o.ep0)] = o;
                    if (o.ep1 >= 0)
                        groups[o.ep1][cnt.decrementAndGet(o.ep1)] = o;
                    if (o.ep2 >= 0)
                        groups[o.ep2][cnt.decrementAndGet(o.ep2)] = o;
                });
        return groups;
    }

    /**
     * Searches the group for the equidistant point nearest the bridge start. It then picks the
     * extremum or cell node on that point's side, and falls back to the weakest heavier minimum
     * when no equidistant point exists. It returns -1 when nothing fits.
     */
    private int findBridgeTarget(int va, int vb, int ignoredVertex, Double4 bridgeStart, TriangleEP[] trianglesGroup) {
        Double4 cip = null;
        double minDist = Double.POSITIVE_INFINITY;

        TriangleEP minOnLoopEdge = null;
        int minVC = -1;
        for (TriangleEP ti : trianglesGroup) {
            final int tiCell = TriangulationUtil.cell(ti.cs);
            final int[] R3 = REM4[TriangulationUtil.slot(ti.cs)];
            final int v0 = Shortcuts.cv(t, tiCell, R3[0]);
            final int v1 = Shortcuts.cv(t, tiCell, R3[1]);
            final int v2 = Shortcuts.cv(t, tiCell, R3[2]);
            final int vc = TriangulationUtil.getThird(v0, v1, v2, va, vb);
            assert vc != -1;
            // Skips triangles whose third vertex is the ignored one, and skips later triangles
            // with the same third vertex as the current best.
            if (vc == minVC || vc == ignoredVertex)
                continue;

            // Equidistant points are computed at the bridge start's weight for the triangle's
            // three vertices. Closeness is the squared distance between centres, with weights
            // ignored.
            for (Double4 e : computeEquidistantPoints(r(bridgeStart), v0, v1, v2)) {
                double eDist = centersDistanceSquared(e, bridgeStart);
                if (eDist < minDist) {
                    assert t.isValidVertex(v0) && t.isValidVertex(v1) && t.isValidVertex(v2);
                    // Remembers whether the current best lies on a degenerated cell. A later,
                    // closer candidate from a regular cell clears this again.
                    minOnLoopEdge = t.isDegeneratedCell(tiCell) ? ti : null;
                    minDist = eDist;
                    minVC = vc;
                    cip = e; // candidate for intersection point
                }
            }
        }

        if (cip != null && minOnLoopEdge != null) {
            // the closest candidate lies on a degenerated cell: target its local maximum
            return extremumToNode(findMax(minOnLoopEdge.cs));
        } else if (cip != null) {
            // consider only non-degenerated triangles containing the vertex of the closest candidate
            for (TriangleEP ti : trianglesGroup) {
                final int tiCell = TriangulationUtil.cell(ti.cs);
                final int tiSlot = TriangulationUtil.slot(ti.cs);
                final int[] R3 = REM4[tiSlot];
                final int v0 = Shortcuts.cv(t, tiCell, R3[0]);
                final int v1 = Shortcuts.cv(t, tiCell, R3[1]);
                final int v2 = Shortcuts.cv(t, tiCell, R3[2]);
                // Only regular triangles that contain the best candidate's third vertex are
                // walked.
                if (minVC != v0 && minVC != v1 && minVC != v2 || t.isDegeneratedCell(tiCell))
                    continue;

                final Double4[] vg = new Double4[] {
                        Shortcuts.vg(t, Shortcuts.cv(t, tiCell, 0)),
                        Shortcuts.vg(t, Shortcuts.cv(t, tiCell, 1)),
                        Shortcuts.vg(t, Shortcuts.cv(t, tiCell, 2)),
                        Shortcuts.vg(t, Shortcuts.cv(t, tiCell, 3))
                };
                Double4 prevG = Shortcuts.cg(t, tiCell);
                final AngularComparator cmp = createAngularComparator(vg, prevG, tiSlot);
                final Double3 o = cmp.getOrigin();
                final Double3 cipDir = TriangulationUtil.direction(cip, o);
                final int base = csToExtrema.base(ti.cs);
                final int count = csToExtrema.count(ti.cs);
                int prevNode = tiCell;
                // Walks the triangle's extrema in stored angular order, starting from the cell
                // node. When the candidate direction comes before the current extremum, the
                // candidate lies on the segment from the previous node, and the heavier end wins.
                for (int j = base; j < base + count; j++) {
                    int currNode = extremumToNode(j);
                    Double4 currG = getGeometry(j);
                    if (cmp.compare(cipDir, TriangulationUtil.direction(currG, o)) < 0)
                        return currG.x3() > prevG.x3() ? currNode : prevNode;

                    prevNode = currNode;
                    prevG = currG;
                }
                // the candidate lies past all extrema, check the segment to the neighbouring cell;
                // no neighbour geometry means at infinity, which lies past any candidate
                int neighbor = Shortcuts.cn(t, tiCell, tiSlot);
                // After the last extremum, the segment ends at the neighbour cell. If none of this
                // triangle's segments contain the candidate, the loop moves on to the next
                // triangle.
                Double4 neighborG = Shortcuts.cg(t, neighbor);
                if (neighborG == null || cmp.compare(cipDir, TriangulationUtil.direction(neighborG, o)) < 0)
                    return neighborG == null || neighborG.x3() > prevG.x3() ? neighbor : prevNode;
            }
            return -1;
        } else {
            // no equidistant points: find a neighbouring minimum
            int targetMin = -1;
            double min = Double.POSITIVE_INFINITY;
            for (TriangleEP ti : trianglesGroup) {
                int iMin = findMin(ti.cs);
                if (iMin < 0)
                    continue;

                double rMin = ex.weights().getDouble(iMin, 0);
                // Only minima heavier than the bridge start count, and the lightest of them wins.
                // For example, with start weight 1 and minima weighing 0.5, 2 and 3, the minimum
                // weighing 2 is chosen.
                if (r(bridgeStart) < rMin && rMin < min) {
                    min = rMin;
                    targetMin = iMin;
                }
            }
            return targetMin != -1 ? extremumToNode(targetMin) : -1;
        }
    }
    
    /**
     * A cell configuration is suitable for processing if
     * <ul>
     *     <li>none of the three vertices opposite to the slot is infinite</li>
     *     <li>if the cell is degenerated, then all three vertex indices are non-negative</li>
     *     <li>if the cell is not degenerated, then the cell index is lower than the index of its neighbour
     *     across the slot, so each triangle is processed once</li>
     * </ul>
     */
    private boolean isConfigurationForProcessing(int cs) {
        final int cell = TriangulationUtil.cell(cs);
        final int slot = TriangulationUtil.slot(cs);
        final int[] R3 = REM4[slot];

        final int v0 = Shortcuts.cv(t, cell, R3[0]);
        final int v1 = Shortcuts.cv(t, cell, R3[1]);
        final int v2 = Shortcuts.cv(t, cell, R3[2]);
        if (t.isInfiniteVertex(v0) || t.isInfiniteVertex(v1) || t.isInfiniteVertex(v2))
            return false;

        if (t.isDegeneratedCell(cell))
            return Math.min(v0, Math.min(v1, v2)) >= 0;
        else
            return cell < Shortcuts.cn(t, cell, slot);
    }

    /**
     * Linear scan that returns the lowest index of an infinite cell, or -1 if there is none.
     */
    private int findCellAtInfinity() {
        for (int i = 0; i < t.countCells(); i++)
            if (t.isInfiniteCell(i))
                return i;
        return -1;
    }

    /**
     * Ordering uses only the sorted vertex pair, so a search key with cell -1 matches any entry
     * that has the same pair.
     */
    private static class EllipticLoopInf implements Comparable<EllipticLoopInf> {
        long va_vb;
        int cell;
        EllipticLoopInf(int va, int vb, int cell) {
            this.va_vb = TriangulationUtil.makeSortedPair(va, vb);
            this.cell = cell;
        }

        @Override
        public int compareTo(EllipticLoopInf o) {
            return Long.compare(va_vb, o.va_vb);
        }

        @Override
        public String toString() {
            return "(" + TriangulationUtil.getFirst(va_vb) + ", " + TriangulationUtil.getSecond(va_vb) + ") -> " + cell;
        }
    }

    /**
     * Runs on a parallel stream whatever PS is set to. sorted() then toArray() still yield
     * ascending order by pair, ready for binary search.
     */
    private EllipticLoopInf[] sortEllipticLoopsAtInfinity() {
        final Array2D cv = t.cellVertices();
        return IntStream.range(0, t.countCells())
                .parallel()
                .filter(c -> t.isDegeneratedCell(c) && t.isInfiniteCell(c))
                .mapToObj(c -> {
                    final int v0 = cv.getInt(c, 0);
                    final int v1 = cv.getInt(c, 1);
                    final int v2 = cv.getInt(c, 2);
                    final int v3 = cv.getInt(c, 3);
                    final int va, vb;
                    // Bit k is set when cell vertex k is finite. For example, 0x05 means vertices
                    // 0 and 2 are finite, so they form the pair.
                    switch ((t.isFiniteVertex(v0) ? 0x01 : 0) | (t.isFiniteVertex(v1) ? 0x02 : 0) |
                            (t.isFiniteVertex(v2) ? 0x04 : 0) | (t.isFiniteVertex(v3) ? 0x08 : 0)) {
                        case 0x03: va = v0; vb = v1; break;
                        case 0x05: va = v0; vb = v2; break;
                        case 0x06: va = v1; vb = v2; break;
                        case 0x09: va = v0; vb = v3; break;
                        case 0x0A: va = v1; vb = v3; break;
                        case 0x0C: va = v2; vb = v3; break;
                        default:
                            va = vb = 0;
                    }
                    return new EllipticLoopInf(va, vb, c);
                })
                .sorted()
                .toArray(EllipticLoopInf[]::new);
    }

    /**
     * Assumes at most two extrema per configuration, which matches classifyCandidates producing
     * zero, one or two.
     */
    private boolean hasLocalMaximum(int cs) {
        final int cnt = csToExtrema.count(cs);
        switch (cnt)
        {
            case 0: return false;
            case 1: return ex.isMax(csToExtrema.base(cs));
            case 2: return ex.isMax(csToExtrema.base(cs) + 0) ||
                           ex.isMax(csToExtrema.base(cs) + 1);
            default:
                throw new AssertionError("Unexpected number of extremal points: " + cnt);
        }
    }

    /**
     * Returns a flat extremum index rather than a node number, and -1 if neither stored extremum
     * is a maximum.
     */
    private int findMax(int cs) {
        final int cnt = csToExtrema.count(cs);
        final int b = csToExtrema.base(cs);
        if (cnt > 0 && ex.isMax(b))
            return b;
        else if (cnt == 2 && ex.isMax(b+1))
            return b + 1;
        else
            return -1;
    }

    /**
     * Mirrors findMax for minima, and returns -1 when the configuration has none.
     */
    private int findMin(int cs) {
        final int cnt = csToExtrema.count(cs);
        final int b = csToExtrema.base(cs);
        if (cnt > 0 && ex.isMin(b))
            return b;
        else if (cnt == 2 && ex.isMin(b+1))
            return b + 1;
        else
            return -1;
    }

    private LocalExtremum[] computeLocalExtrema(int cell, int slot) {
        Double4[] vg = new Double4[] {
                Shortcuts.vg(t, Shortcuts.cv(t, cell, 0)),
                Shortcuts.vg(t, Shortcuts.cv(t, cell, 1)),
                Shortcuts.vg(t, Shortcuts.cv(t, cell, 2)),
                Shortcuts.vg(t, Shortcuts.cv(t, cell, 3))
        };
        final int[] R3 = REM4[slot];
        // The three vertices opposite the slot give the candidate points, which are then labelled
        // minimum or maximum.
        LocalExtremum[] le = classifyCandidates(new EquidistanceAnalyzer()
                            .findExtrema(vg[R3[0]], vg[R3[1]], vg[R3[2]])
                            .toArray(), cell);

        if (length(le) == 2 && vg[slot] == null) // means the triangle contains vertex at infinity
            return le;

        // cut-off all extremal points that go out of borders of triangle
        Double4 ng = Shortcuts.cg(t, Shortcuts.cn(t, cell, slot));
        AngularComparator ac = createAngularComparator(vg, Shortcuts.cg(t, cell), slot);
        Double3 o = ac.getOrigin();
        Double3 nv = ng != null ? TriangulationUtil.direction(ng, o) : null; // ng == null means at infinity
        int n = 0;
        Double3[] v = new Double3[length(le)];
        // Compacts in place: kept entries move down to index n, and their directions move with
        // them for the later ordering step.
        for (int i = 0; i < length(le); i++) {
            Double3 dir = (v[i] = TriangulationUtil.direction(le[i], o));
            // Drops an extremum whose direction is at or past the neighbour's. For example, of a
            // minimum and a maximum, only the minimum stays if the maximum's direction compares at
            // or beyond the neighbour.
            if (nv != null && ac.compare(dir, nv) >= 0)
                continue;

            v[n] = v[i];
            le[n++] = le[i];
        }
        // Puts the two kept extrema in angular order, because the chain links and
        // findBridgeTarget's walk depend on that order.
        if (n == 2) {
            int cmp = ac.compare(v[0], v[1]);
            assert cmp != 0;
            if (cmp > 0) {
                LocalExtremum tmp = le[0];
                le[0] = le[1];
                le[1] = tmp;
            }
        }

        // Copies so the caller never holds the working array. A result with nothing kept shares
        // LE_EMPTY.
        return n == 0 ? LE_EMPTY : Arrays.copyOf(le, n);
    }

    /**
     * One candidate becomes a minimum. Of two, the lighter becomes the minimum and the heavier the
     * maximum. Any other count yields no extrema.
     */
    private static LocalExtremum[] classifyCandidates(Double4[] ep, int cell) {
        switch (length(ep)) {
            case 0: return LE_EMPTY;
            case 1: return new LocalExtremum[] {
                    new LocalMin(ep[0])
            };
            case 2: return new LocalExtremum[] {
                    new LocalMin(r(ep[0]) < r(ep[1]) ? ep[0] : ep[1]),
                    new LocalMax(r(ep[0]) > r(ep[1]) ? ep[0] : ep[1], cell)
            };
            default:
                return LE_EMPTY;
        }
    }

    /**
     * Ties go to the earlier pair. For example, d01=5, d02=7, d12=3 returns 1, and REM3[1] selects
     * the pair v0, v2.
     */
    private static int ellipticPairSlot(int v0, int v1, int v2, Array2D coords) {
        final double d01 = diameter(v0, v1, coords);
        final double d02 = diameter(v0, v2, coords);
        final double d12 = diameter(v1, v2, coords);
        // the pair with the largest diameter is chosen; the result is the slot of the remaining vertex

        if      (d01 >= d02 && d01 >= d12)
            return 2;
        else if (d02 >= d01 && d02 >= d12)
            return 1;
        else
            return 0;

    }

    /**
     * Centre distance plus the sum of both weights. For example, centres (0,0,0) and (3,4,0) with
     * weights 1 and 2 give 5 + 3 = 8.
     */
    private static double diameter(int a, int b, Array2D coords) {
        double dx = coords.getDouble(a, 0) - coords.getDouble(b, 0);
        double dy = coords.getDouble(a, 1) - coords.getDouble(b, 1);
        double dz = coords.getDouble(a, 2) - coords.getDouble(b, 2);
        double sr = coords.getDouble(a, 3) + coords.getDouble(b, 3);
        return Math.sqrt(dx*dx + dy*dy + dz*dz) + sr;
    }

    /**
     * Asks for the points of the three vertices' configuration at the given weight r, collecting
     * them into a new Extrema each call.
     */
    private Double4[] computeEquidistantPoints(double r, int v0, int v1, int v2) {
        return new EquidistanceAnalyzer().findExtrema(
                Shortcuts.vg(t, v0),
                Shortcuts.vg(t, v1),
                Shortcuts.vg(t, v2),
                r,
                new EquidistanceAnalyzer.Extrema()
        ).toArray();
    }

    /**
     * Builds a temporary cell from the cell geometry and four vertex geometries so the comparator
     * can order directions around the given slot.
     */
    private AngularComparator createAngularComparator(Double4[] vg, Double4 cg, int slot) {
        // Rejects a cell geometry with any non-finite coordinate, because no comparator origin
        // could be built from it.
        if (Double.isFinite(cg.x0()) && Double.isFinite(cg.x1()) && Double.isFinite(cg.x2())) {
            Factory f = Factory.DEFAULT;
            Cell tmp = f.createCell(cg,
                    f.createVertex(vg[0]),
                    f.createVertex(vg[1]),
                    f.createVertex(vg[2]),
                    f.createVertex(vg[3])
            );
            return AngularComparatorFactory.getInstance().create(tmp, slot);
        }
        else {
            throw new IllegalArgumentException("Wrong geometry: " + cg);
        }
    }

    private static double centersDistanceSquared(Double4 ng, Double4 eg) {
        double dx = ng.x0() - eg.x0();
        double dy = ng.x1() - eg.x1();
        double dz = ng.x2() - eg.x2();
        return dx*dx + dy*dy + dz*dz;
    }

    /**
     * The fourth component of a Double4 serves as the weight throughout this class.
     */
    private static double r(Double4 a) {
        return a.x3();
    }

    /**
     * An utility method returning number of element in array or {@code 0} when input {@code a == null}.
     * Implemented to reduce clutter in code.
     */
    private static <T> int length(T[] a) {
        return a == null ? 0 : a.length;
    }

    /**
     * Rebuilds extremum i from its position row and its weight in column 0.
     */
    private Double4 getGeometry(int i) {
        Array2D p = ex.positions();
        Array2D w = ex.weights();
        return new Double4(
                p.getDouble(i, 0),
                p.getDouble(i, 1),
                p.getDouble(i, 2),
                w.getDouble(i, 0)
        );
    }

    /**
     * Shifts an extremum index past the cell node numbers. With 10 cells, extremum 3 becomes node
     * 13, and -1 stays -1.
     */
    private int extremumToNode(int ex) {
        return ex < 0 ? -1 : t.countCells() + ex;
    }

    /**
     * Inverse of extremumToNode, so node 13 with 10 cells gives back extremum 3.
     */
    private int nodeToExtremum(int node) {
        return node < 0 ? -1 : node - t.countCells();
    }

    /**
     * Holds a triangle's configuration index with its edge pairs as indices into the sorted pair
     * array: ep0 is (v0,v1), ep1 is (v0,v2) and ep2 is (v1,v2). A negative value means the edge
     * has no pair.
     */
    static class TriangleEP {
        int cs;
        int ep0, ep1, ep2;
        public TriangleEP(int cs, int ep0, int ep1, int ep2) {
            this.cs = cs;
            this.ep0 = ep0;
            this.ep1 = ep1;
            this.ep2 = ep2;
        }
    }
}
