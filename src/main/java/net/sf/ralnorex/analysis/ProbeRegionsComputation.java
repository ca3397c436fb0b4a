/*
 * Groups the nodes of a SortedNodes structure whose weight exceeds a probe radius into connected
 * regions, and gathers the cells, facets, singular vertices and singular edges that belong to each
 * region. The constructor computes once the weight-ordered lists of ordinary cells, degenerated
 * cells and maxima, a singularity threshold per vertex with a matching vertex order, and the
 * singular-edge intervals sorted by decreasing end. Each computeProbeRegions call takes the
 * leading sorted nodes above the radius, joins neighbouring ones in a union-find, and numbers the
 * resulting groups densely. makeOutput then selects each kind of element by the same radius and
 * reorders it in place into one block per group, with a prefix array giving the block bounds.
 * Every radius cut is a binary search over negated weights, so the sorted node order must list
 * weights from largest to smallest.
 */
package net.sf.ralnorex.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.arrays.JoinArray2D;
import net.sf.ralnorex.structure.Shortcuts;
import net.sf.ralnorex.structure.SortedNodes;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.util.ParallelismStrategy;
import net.sf.ralnorex.util.PrefixArrayUtil;
import net.sf.ralnorex.util.TriangulationUtil;
import net.sf.ralnorex.util.UnionFind;
import net.sf.ralnorex.util.Vectors;
import net.sf.ralnorex.util.VirtualRandomAccessList;

/**
 * A class that computes probe regions from a {@link SortedNodes} object.
 *
 */
class ProbeRegionsComputation {

    /**
     * Shared result for the cases where no finite singular vertex is selected.
     */
    private static final int[] EMPTY_INT_ARRAY = new int[0];

    /**
     * For each slot {@code 0..3}, give the 3 other slots.
     */
    static final int[][] REM4 = {
        // the slots other than 0
        {1, 2, 3},
        // the slots other than 1
        {0, 2, 3},
        // the slots other than 2
        {0, 1, 3},
        // the slots other than 3
        {0, 1, 2}
    };

    /**
     * The 6 pairs of slots (A, B), A&lt;B, of a cell.
     */
    private static final int[][] PAIRS6 = {
        // (0, 1), (0, 2), (0, 3), (1, 2), (1, 3), (2, 3)
        {0, 1}, {0, 2}, {0, 3},
        {1, 2}, {1, 3},
        {2, 3}
    };

    /**
     * For each slot, the indices in {@link #PAIRS6} of the 3 pairs that do not include that slot.
     */
    private static final int[][] CELL_TO_PAIRS = {{3, 4, 5}, {1, 2, 5}, {0, 2, 4}, {0, 1, 3}};

    /**
     * An interval based representation of probe radiuses for singular edges. For each interval,
     * there will be the corresponding edge, a starting and a final probe radius.
     *
     */
    static class Interval {

        /**
         * Every Interval built in this class comes from createInterval, so start is at least 0,
         * end is above 0 and start never exceeds end.
         */
        private final double start;
        private final double end;
        /**
         * Packed vertex pair, unpacked by toPairs with TriangulationUtil.getFirst and getSecond.
         */
        private final long pair;
        /**
         * Node whose sorted position decides the group of this interval in groupIntervals.
         */
        private final int node;

        /**
         * Create a new interval with all the necessary data.
         *
         * @param start the starting value.
         * @param end the ending value.
         * @param pair the corresponding singular edge.
         * @param node the corresponding minimum node in the topological structure.
         */
        public Interval(double start, double end, long pair, int node) {
            this.start = start;
            this.end = end;
            this.pair = pair;
            this.node = node;
        }

        /**
         * Get the corresponding minimum node in the topological structure.
         *
         * @return a valid node index.
         */
        public int getNode() {
            return node;
        }

        /**
         * Get the pair representing the corresponding edge of this interval.
         *
         * @return a {@code long} valued singular edge.
         */
        public long getPair() {
            return pair;
        }

        /**
         * Get the starting value of this interval.
         *
         * @return a {@code double} value.
         */
        public double getStart() {
            return start;
        }

        /**
         * Get the ending value of this interval.
         *
         * @return a {@code double} value.
         */
        public double getEnd() {
            return end;
        }

    }

    // the bits of the +infinity double value.
    private static final long LINFINITY = Double.doubleToLongBits(Double.POSITIVE_INFINITY);

    private final TriangulationData td;
    private final SortedNodes nod;

    /**
     * Cell nodes in sorted-node order, non-degenerated here and degenerated below, so any radius
     * selects a prefix of each list.
     */
    private int[] sortedOrdinCells;
    private int[] sortedDegenCells;
    /**
     * MAX nodes in sorted-node order; getTriangles takes the prefix whose weight exceeds the
     * radius.
     */
    private int[] sortedLocalMaxima;

    /**
     * Vertex indices ordered by decreasing singularity threshold, so vertices with an infinite
     * threshold come first.
     */
    private int[] sortedVerticesBySingularities;
    /**
     * For each valid vertex, one of the cells that list it as a corner; which one depends on the
     * order in which cells are visited.
     */
    private int[] vertexToIncidentCell;
    /**
     * Per vertex, half of (centre distance minus both fourth coordinates), minimised over its
     * finite edges, or +infinity when it has none.
     */
    private double[] vertexToSingularityThreshold;
    /**
     * Singular-edge intervals, sorted by decreasing end once initialize finishes, so that
     * countSingularEdges can binary search them.
     */
    private ArrayList<Interval> intervals;

    /**
     * Read by distance and getGeometry with columns 0 to 2 as coordinates and column 3 as the
     * fourth value.
     */
    private final Array2D vertexCoordinates;

    private final ParallelismStrategy PS;

    /**
     * Create a new instance for the given ordered nodes, using a sequential strategy.
     *
     * @param sn the input ordered nodes.
     */
    public ProbeRegionsComputation(SortedNodes sn) {
        this(sn, false);
    }

    /**
     * Create a new instance for the given ordered nodes, using the selected strategy.
     *
     * @param sn the input ordered nodes.
     * @param parallelComputationEnabled {@code true} for a parallel execution, {@code false} for a
     * sequential execution.
     */
    public ProbeRegionsComputation(SortedNodes sn, boolean parallelComputationEnabled) {
        // PS drives every stream, setAll, sort and prefix sum in this class.
        this.PS = (parallelComputationEnabled) ? ParallelismStrategy.PARALLEL : ParallelismStrategy.SEQUENTIAL;
        this.nod = sn;
        this.td = sn.getTriangulationData();
        this.vertexCoordinates = new JoinArray2D(td.vertexPositions(), td.vertexWeights());
        // All radius-independent work happens here, so each later call only does the
        // radius-dependent part.
        initialize();
    }

    /**
     * Compute the probe regions for the given probe radius.
     *
     * @param probeRadius the radius to consider
     * @return a valid ProbeRegions object or {@link ProbeRegions#EMPTY} if no gap or pocket
     * satisfies the constraints.
     */
    public ProbeRegions computeProbeRegions(double probeRadius) {
        // An empty structure or a NaN radius selects nothing.
        if (nod.countNodes() == 0 || Double.isNaN(probeRadius)) {
            return ProbeRegions.EMPTY;
        }

        // Number of leading sorted nodes whose weight is strictly above the radius; sorted
        // positions 0..n-1 double as union-find elements.
        final int n = countNodes(probeRadius);
        if (n == 0) {
            return ProbeRegions.EMPTY;
        }

        // Capped at n so that a radius excluding some of the first countInfiniteCells nodes never
        // touches positions outside the union-find; positions 1..start-1 are all joined to 0.
        final int start = Math.min(td.countInfiniteCells(), n);
        // init the union find structure
        final UnionFind groups = new UnionFind(n);

        // reach all nodes that are accesible from the external surface
        PS.stream(IntStream.range(1, start)).forEach(i -> mergeGroups(i, 0, groups));

        // Each node merges with neighbours of smaller sorted position, so every link between two
        // selected nodes is merged once, from its later end, and links to unselected nodes
        // (position n or more) are never followed.
        PS.stream(IntStream.range(start, n)).forEach(i -> updateGroups(i, groups));

        int nGroups = 0;

        final int[] remap;
        // remap is both the root-to-group and the node-to-group table: a root's own slot gets its
        // group id when first met, which is the same value it gets when the loop reaches the root
        // itself.
        Arrays.fill(remap = new int[n], -1);

        // convert the node indices to group indices
        for (int i = 0; i < remap.length; i++) {
            // Example with n = 3 and roots 0, 2, 2: i = 0 gives group 0; i = 1 meets root 2 and
            // sets remap[2] = remap[1] = 1; i = 2 reuses 1, so remap is [0, 1, 1] and nGroups is
            // 2. The group holding position 0 is always group 0.
            int root = groups.find(i);
            int rootGroup = remap[root];
            if (rootGroup == -1) {
                rootGroup = remap[root] = nGroups++;
            }

            remap[i] = rootGroup;
        }
        return makeOutput(probeRadius, remap, nGroups);
    }

    // a thread safe way to update the groups being computed
    private void mergeGroups(int nodeA, int nodeB, UnionFind groups) {
        // Locking groups keeps parallel streams from running union concurrently; the lock is
        // re-entrant, so updateGroups can call this while already holding it.
        synchronized (groups) {
            groups.union(nodeA, nodeB);
        }
    }

    private void updateGroups(int i, UnionFind groups) {
        int currNode = nod.getSortedNode(i);
        // for each neighboring node
        synchronized (groups) {
            // The whole neighbour loop runs under one lock, which also covers the nested
            // mergeGroups calls.
            for (int slot = 0; slot < nod.countNeighboringNodes(currNode); slot++) {
                // Compares sorted positions, not node ids, because the union-find and remap are
                // indexed by sorted position.
                int j = nod.getSortedIndex(nod.getNeighboringNode(currNode, slot));
                if (j < i) {
                    mergeGroups(j, i, groups);
                }
            }
        }
    }

    /**
     * Each element kind is chosen by radius and then reordered in place by its group method, which
     * returns the per-group prefix array passed on to ProbeRegions.
     */
    private ProbeRegions makeOutput(double probeRadius, int[] remap, int nGroups) {
        int[] cells = getCells(probeRadius);
        int[] cellsPrefix = groupCells(cells, remap, nGroups);

        // tris holds three packed cell-slot arrays (ordinary, degenerated and local-maximum
        // facets), each grouped separately with its own prefix array.
        int[][] tris = getTriangles(probeRadius);
        int[][] trisPrefix = new int[3][];
        for (int i = 0; i < 3; i++) {
            trisPrefix[i] = groupTriangles(tris[i], remap, nGroups);
        }

        int[] singVerts = getFiniteSingularVertices(probeRadius);
        int[] singVertsPrefix = groupSingularVertices(singVerts, remap, nGroups);

        // Indices into intervals; groupIntervals permutes them before toPairs, so the vertex pairs
        // come out in group order.
        int[] singEdgesIntervals = getIntervals(probeRadius);
        int[] singEdgesPrefix = groupIntervals(singEdgesIntervals, remap, nGroups);
        int[] singularEdges = toPairs(singEdgesIntervals);
        // singularEdges holds two vertex ints per edge, so each prefix entry is doubled to index
        // it; two edges in a group become four ints.
        PS.setAll(singEdgesPrefix, i -> 2 * singEdgesPrefix[i]);

        return new ProbeRegions(cells, cellsPrefix, tris, trisPrefix, singVerts, singVertsPrefix, singularEdges, singEdgesPrefix);
    }

    private void initialize() {
        final int n = nod.countNodes();
        // Streaming sorted positions in order and filtering keeps each list in decreasing node
        // weight, which the binary searches in getCells and getTriangles rely on.
        sortedOrdinCells = IntStream.range(0, n)
                .map(i -> nod.getSortedNode(i))
                .filter(node -> nod.isCellNode(node) && !td.isDegeneratedCell(node))
                .toArray();
        sortedDegenCells = IntStream.range(0, n)
                .map(i -> nod.getSortedNode(i))
                .filter(node -> nod.isCellNode(node) && td.isDegeneratedCell(node))
                .toArray();
        sortedLocalMaxima = IntStream.range(0, n)
                .map(i -> nod.getSortedNode(i))
                .filter(node -> nod.isMaxNode(node))
                .toArray();

        // prepareSingularEdges must run before sortIntervals, which orders the intervals it
        // builds; the vertex pass does not depend on either.
        prepareSingularVertices();
        prepareSingularEdges();
        sortIntervals();
    }

    private int getSortedVertex(int i) {
        return sortedVerticesBySingularities[i];
    }

    private double getSingularityThreshold(int vertexIndex) {
        return vertexToSingularityThreshold[vertexIndex];
    }

    private int getIncidentCell(int vertexIndex) {
        return vertexToIncidentCell[vertexIndex];
    }

    private List<Interval> getIntervals() {
        return intervals;
    }

    private int[] getCells(double probeRadius) {
        // Negating the weights turns the descending list into an ascending one; noc is the number
        // of leading ordinary cells whose weight is above the radius.
        final int noc = findRange(list(sortedOrdinCells.length, i -> -nod.getNodeWeight(sortedOrdinCells[i])), -probeRadius);
        final int ndc = findRange(list(sortedDegenCells.length, i -> -nod.getNodeWeight(sortedDegenCells[i])), -probeRadius);
        // Ordinary cells come first, then degenerated ones; groupCells later reorders this array
        // by group.
        final int[] result = new int[noc + ndc];
        for (int i = 0; i < noc; i++) {
            result[i] = sortedOrdinCells[i];
        }
        for (int i = 0; i < ndc; i++) {
            result[noc + i] = sortedDegenCells[i];
        }
        return result;
    }

    /**
     * Counting sort of cells by the group of their sorted position: cnt holds group sizes, prefix2
     * their prefix sums, and cells is overwritten in grouped order while prefix2 is returned as
     * the block table.
     */
    private int[] groupCells(int[] cells, int[] sortedNodesToGroups, int nGroups) {
        final int[] cnt = new int[nGroups];
        for (int i = 0; i < cells.length; i++) {
            int si = nod.getSortedIndex(cells[i]);
            int j = sortedNodesToGroups[si];
            cnt[j]++;
        }

        final int[] prefix2 = Arrays.copyOf(cnt, cnt.length);
        PS.prefixSum(prefix2);
        final int[] cells2 = new int[cells.length];

        for (int i = 0; i < cells.length; i++) {
            int si = nod.getSortedIndex(cells[i]);
            int j = sortedNodesToGroups[si];
            // cnt[j] drops by one after each placement, so the offset inside block j grows by one
            // per element and elements keep their input order within a group.
            int k = PrefixArrayUtil.base(prefix2, j) + (PrefixArrayUtil.count(prefix2, j) - cnt[j]);
            cells2[k] = cells[i];
            cnt[j]--;
        }

        // Writes the grouped order back into the caller's array, which makeOutput then hands to
        // ProbeRegions.
        System.arraycopy(cells2, 0, cells, 0, cells.length);

        return prefix2;
    }

    /**
     * The first n intervals have an end above the radius. The filter then keeps those that also
     * start at or below it, so start <= radius < end, and index order is kept. An edge between
     * overlapping balls starts at 0, so it is kept at radius 0.
     */
    private int[] getIntervals(double probeRadius) {
        final int n = countSingularEdges(probeRadius);
        return PS.stream(IntStream.range(0, n))
                .filter(i -> getIntervals().get(i).getStart() <= probeRadius)
                .toArray();
    }

    /**
     * Unpacks the pair of each selected interval into slots 2i and 2i+1, so parallel writes never
     * share a slot.
     */
    private int[] toPairs(int[] intervalsIndices) {
        final int[] result = new int[2 * intervalsIndices.length];
        PS.stream(IntStream.range(0, intervalsIndices.length))
                .forEach(i -> {
                    long pair = getIntervals().get(intervalsIndices[i]).getPair();
                    result[2 * i] = TriangulationUtil.getFirst(pair);
                    result[2 * i + 1] = TriangulationUtil.getSecond(pair);
                });
        return result;
    }

    /**
     * Same counting sort as groupCells, keyed on the group of each interval's node.
     */
    private int[] groupIntervals(int[] indices, int[] sortedNodesToGroups, int nGroups) {
        final int[] cnt = new int[nGroups];
        for (int i = 0; i < indices.length; i++) {
            int j = sortedNodesToGroups[nod.getSortedIndex(getIntervals().get(indices[i]).getNode())];
            cnt[j]++;
        }

        final int[] prefix2 = Arrays.copyOf(cnt, cnt.length);
        PS.prefixSum(prefix2);
        final int[] indices2 = new int[indices.length];

        for (int i = 0; i < indices.length; i++) {
            int j = sortedNodesToGroups[nod.getSortedIndex(getIntervals().get(indices[i]).getNode())];
            int k = PrefixArrayUtil.base(prefix2, j) + (PrefixArrayUtil.count(prefix2, j) - cnt[j]);
            indices2[k] = indices[i];
            cnt[j]--;
        }

        System.arraycopy(indices2, 0, indices, 0, indices.length);

        return prefix2;
    }

    /**
     * Counts sorted nodes with weight strictly above the radius.
     */
    private int countNodes(double probeRadius) {
        return findRange(list(nod.countNodes(), i -> -nod.getNodeWeight(nod.getSortedNode(i))), -probeRadius);
    }

    /**
     * Counts vertices whose threshold is strictly above the radius; they are the leading entries
     * of sortedVerticesBySingularities.
     */
    private int countSingularVertices(double probeRadius) {
        return findRange(list(td.countVertices(), i -> -getSingularityThreshold(getSortedVertex(i))), -probeRadius);
    }

    /**
     * Counts intervals whose end is strictly above the radius; after sortIntervals these are the
     * leading ones.
     */
    private int countSingularEdges(double probeRadius) {
        return findRange(list(getIntervals().size(), i -> -getIntervals().get(i).getEnd()), -probeRadius);
    }

    /**
     * Selects vertices with a finite threshold above the radius, which are positions
     * skipInf..cnt-1 of the threshold order.
     */
    private int[] getFiniteSingularVertices(double probeRadius) {
        int skipInf = 0;
        int nv = td.countVertices();

        // ignore any INF radius
        while (skipInf < nv && Double.isInfinite(getSingularityThreshold(getSortedVertex(skipInf)))) {
            skipInf++;
        }

        // If every vertex above the radius has an infinite threshold, the range is empty; for
        // example skipInf = 2 and cnt = 2 leaves nothing.
        int cnt = countSingularVertices(probeRadius);
        if (skipInf >= cnt) {
            // special case: a single degenerated cell with exactly two invalid slots
            if (td.countCells() == 1 && td.countDegeneratedCells() == 1) {
                // Counts the corners of the single cell that hold no valid vertex, and remembers
                // its last valid finite corner.
                int degeneracy = 0;
                int finiteVertex = -1;
                Array2D vertices = td.cellVertices();
                for (int slot = 0; slot < 4; slot++) {
                    int v = vertices.getInt(0, slot);

                    boolean valid = td.isValidVertex(v);
                    degeneracy += valid ? 0 : 1;
                    if (valid && td.isFiniteVertex(v)) {
                        finiteVertex = v;
                    }
                }
                // With exactly two invalid corners and a finite one found, that vertex alone is
                // reported, whatever the radius.
                if (degeneracy == 2 && td.isValidVertex(finiteVertex)) {
                    return new int[]{finiteVertex};
                }
            }

            return EMPTY_INT_ARRAY;
        }
        final int[] result = new int[cnt - skipInf];

        for (int i = skipInf; i < cnt; i++) {
            result[i - skipInf] = getSortedVertex(i);
        }
        return result;
    }

    private int[][] getTriangles(double probeR) {
        // magic constant, marks invalid cs values
        final int INVALID_CS = Integer.MIN_VALUE;

        // Each count is the prefix of its list whose node weight is strictly above probeR.
        int n_soc = findRange(list(sortedOrdinCells.length, i -> -nod.getNodeWeight(sortedOrdinCells[i])), -probeR);
        int n_sdc = findRange(list(sortedDegenCells.length, i -> -nod.getNodeWeight(sortedDegenCells[i])), -probeR);
        int n_slm = findRange(list(sortedLocalMaxima.length, i -> -nod.getNodeWeight(sortedLocalMaxima[i])), -probeR);

        /*
         * csForTrisOrdin is an array of pairs (cell, slot), packed into
         * a single int value by TriangulationUtil.cs
         */
        final int[] buff = new int[n_soc * 4];
        // Each cell writes only its own entries 4i..4i+3, so the parallel loop needs no locking;
        // rejected slots hold INVALID_CS, which the filter drops.
        PS.stream(IntStream.range(0, n_soc)).forEach(i -> {
            int cell = sortedOrdinCells[i];
            assert nod.getNodeWeight(cell) >= probeR;
            for (int s = 0, dst = 4 * i; s < 4; s++, dst++) {
                // A facet is kept when its bottleneck radius is strictly below probeR while its
                // cell is above it.
                buff[dst] = getBottleneckRadius(cell, s) < probeR
                        ? TriangulationUtil.cs(cell, s)
                        : INVALID_CS;
            }
        });
        int[] csForTrisOrdin
                = PS.stream(Arrays.stream(buff, 0, n_soc * 4))
                        .filter(cs -> cs != INVALID_CS)
                        .toArray();

        /*
         * csForTrisDegen is an array of pairs (cell, slot), packed into
         * a single int value by TriangulationUtil.cs
         */
        int[] csForTrisDegen
                = PS.stream(IntStream.range(0, n_sdc)).map(i -> {
                    int cell = sortedDegenCells[i];
                    // A degenerated cell contributes at most one facet, the one at its empty slot.
                    int slot = td.findEmptySlot(cell);
                    assert nod.getNodeWeight(cell) >= probeR;
                    return getBottleneckRadius(cell, slot) < probeR
                            ? TriangulationUtil.cs(cell, slot)
                            : INVALID_CS;
                }).filter(cs -> cs != INVALID_CS)
                .toArray();

        int[] csForTrisSpec
                = PS.stream(IntStream.range(0, n_slm)).map(i -> {
                    // A local maximum above the radius gives a facet only if one of its first two
                    // neighbours is a cell and both neighbours weigh less than the radius; the
                    // previous neighbour wins when both are cells.
                    int curr = sortedLocalMaxima[i];
                    int prev, next, cell;
                    prev = nod.getNeighboringNode(curr, 0);
                    next = nod.getNeighboringNode(curr, 1);
                    boolean isPrevCell = nod.isCellNode(prev),
                            isNextCell = nod.isCellNode(next);

                    double othersR = Math.max(nod.getNodeWeight(prev), nod.getNodeWeight(next));
                    if ((isPrevCell || isNextCell) && othersR < probeR) {
                        cell = isPrevCell ? prev : next;
                        // The slot is the one whose MAX node is this maximum; if no slot matches,
                        // nothing is recorded.
                        for (int slot = 0; slot < 4; slot++) {
                            if (nod.findMaxNode(cell, slot) == curr) {
                                return TriangulationUtil.cs(cell, slot);
                            }
                        }
                    }
                    return INVALID_CS;
                }).filter(cs -> cs != INVALID_CS)
                .toArray();

        // The order ordinary, degenerated, local maximum is the index order makeOutput uses for
        // trisPrefix.
        return new int[][]{csForTrisOrdin, csForTrisDegen, csForTrisSpec};
    }

    /**
     * Counting sort of facets by group, like groupCells; a facet's group comes from its cell when
     * the cell is among the first nNodes sorted positions, otherwise from the MAX node of that
     * cell and slot.
     */
    private int[] groupTriangles(int[] triangles, int[] sortedNodesToGroups, int nGroups) {
        final int nNodes = sortedNodesToGroups.length;
        final int[] cnt = new int[nGroups];
        for (int i = 0; i < triangles.length; i++) {
            int cs = triangles[i];
            int cell = TriangulationUtil.cell(cs);
            int slot = TriangulationUtil.slot(cs);
            int sortedCell = nod.getSortedIndex(TriangulationUtil.cell(cs));
            // Local-maximum facets take the second branch: their cell weighs less than the radius,
            // so its position is at least nNodes, and findMaxNode returns the selected maximum.
            int node = sortedCell < nNodes
                    ? sortedCell
                    : nod.getSortedIndex(nod.findMaxNode(cell, slot));
            int j = sortedNodesToGroups[node];
            cnt[j]++;
        }
        final int[] prefix2;
        PS.prefixSum(prefix2 = Arrays.copyOf(cnt, cnt.length));
        final int[] triangles2 = new int[triangles.length];

        for (int i = 0; i < triangles.length; i++) {
            int cs = triangles[i];
            int cell = TriangulationUtil.cell(cs);
            int slot = TriangulationUtil.slot(cs);
            int sortedCell = nod.getSortedIndex(TriangulationUtil.cell(cs));
            int node = sortedCell < nNodes
                    ? sortedCell
                    : nod.getSortedIndex(nod.findMaxNode(cell, slot));
            int j = sortedNodesToGroups[node];
            int k = PrefixArrayUtil.base(prefix2, j) + (PrefixArrayUtil.count(prefix2, j) - cnt[j]);
            triangles2[k] = triangles[i];
            cnt[j]--;
        }

        System.arraycopy(triangles2, 0, triangles, 0, triangles.length);

        return prefix2;
    }

    /**
     * Counting sort of singular vertices by the group of the cell stored in vertexToIncidentCell.
     */
    private int[] groupSingularVertices(int[] sv, int[] sortedNodesToGroups, int nGroups) {
        final int[] cnt = new int[nGroups];
        for (int i = 0; i < sv.length; i++) {
            int j = sortedNodesToGroups[nod.getSortedIndex(getIncidentCell(sv[i]))];
            cnt[j]++;
        }
        final int[] prefix2 = Arrays.copyOf(cnt, cnt.length);
        PS.prefixSum(prefix2);

        final int[] sv2 = new int[sv.length];
        for (int i = 0; i < sv.length; i++) {
            int j = sortedNodesToGroups[nod.getSortedIndex(getIncidentCell(sv[i]))];
            int k = PrefixArrayUtil.base(prefix2, j) + (PrefixArrayUtil.count(prefix2, j) - cnt[j]);
            sv2[k] = sv[i];
            cnt[j]--;
        }

        System.arraycopy(sv2, 0, sv, 0, sv.length);

        return prefix2;
    }

    /**
     * Radius at which facet (cell, slot) opens: the weight of its MIN node when one exists, else
     * the smaller of the cell weight and the neighbouring cell weight, or the cell weight alone
     * when Shortcuts.cn gives -1.
     */
    private double getBottleneckRadius(int cell, int slot) {
        int min = nod.findMinNode(cell, slot);
        if (min >= 0) {
            return nod.getNodeWeight(min);
        }
        double w = nod.getNodeWeight(cell);
        int node = Shortcuts.cn(td, cell, slot);
        return node == -1 ? w : Math.min(w, nod.getNodeWeight(node));
    }

    /**
     * Returns how many entries of an ascending list are strictly below probeRadius; callers pass
     * negated weights and a negated radius, so this counts weights strictly above the radius.
     */
    private int findRange(List<? extends Double> sortedList, double probeRadius) {
        if (sortedList == null || sortedList.isEmpty()) {
            return 0;
        }
        // A key of -infinity, that is an infinite radius, selects nothing.
        if (Double.NEGATIVE_INFINITY == probeRadius) {
            return 0;
        }
        // Double.compareTo, used by binarySearch, puts -0.0 below 0.0, and a negated zero weight
        // is -0.0; searching for -0.0 makes those entries equal the key, so zero weights are not
        // counted at radius 0.
        double key = probeRadius == 0. ? -0. : probeRadius;
        int n = Collections.binarySearch(sortedList, key);
        // binarySearch may land on any of several equal entries; stepping back to the first makes
        // the result a count of strictly smaller entries. Example: list [-5, -3, -3, -1] with key
        // -3 may hit index 2 and step to 1, returning 1; key -2 is absent and its insertion point
        // gives 3.
        while (n > 0 && probeRadius == sortedList.get(n - 1)) {
            n--;
        }
        return n >= 0 ? n : -(n + 1);
    }

    /**
     * Presents the mapper's values for indices 0..size-1 as a List, so Collections.binarySearch
     * can search derived values.
     */
    private static <E> List<E> list(int size, IntFunction<E> mapper) {
        return new VirtualRandomAccessList<>(size, mapper);
    }

    /**
     * Collects every cell-edge vertex pair whose ends are both finite, as packed longs in
     * ascending order without duplicates; an edge shared by several cells appears once.
     */
    private long[] getAllFinitePairsSorted() {
        // magic constant, marks invalid pair values
        final long INVALID_PAIR = Long.MAX_VALUE;
        // Each cell owns slots cell*6 to cell*6+5, so the parallel fill never writes the same slot
        // twice.
        int nc = td.countCells();
        long[] allFinitePairs = new long[nc * PAIRS6.length];
        PS.stream(IntStream.range(0, nc)).forEach(cell -> {
            // the 4 vertices of the current cell
            int[] v = {Shortcuts.cv(td, cell, 0),
                Shortcuts.cv(td, cell, 1),
                Shortcuts.cv(td, cell, 2),
                Shortcuts.cv(td, cell, 3)
            };

            // fill the 6 pairs
            for (int j = 0; j < PAIRS6.length; j++) {
                int[] P = PAIRS6[j];
                int va = v[P[0]];
                int vb = v[P[1]];
                boolean ok = td.isFiniteVertex(va) && td.isFiniteVertex(vb);
                long pair = ok ? TriangulationUtil.makeSortedPair(va, vb) : INVALID_PAIR;
                allFinitePairs[cell * PAIRS6.length + j] = pair;
            }

        });
        // return in ascending order
        long[] result = PS.sortedDistinct(allFinitePairs);
        // remove the INVALID_PAIR, if any
        int n;
        // INVALID_PAIR is Long.MAX_VALUE, so after the ascending sort the markers sit at the end
        // and are cut off here.
        for (n = result.length; n > 0 && INVALID_PAIR == result[n - 1]; n--) {
            // find n
        }
        return Arrays.copyOf(result, n);
    }

    private void prepareSingularVertices() {
        final int nVertices = td.countVertices();
        final int nCells = td.countCells();

        // Atomic arrays let parallel cell visits update per-vertex data; thresholds are held as
        // raw double bits in longs.
        final AtomicIntegerArray v2c = new AtomicIntegerArray(nVertices);
        final AtomicLongArray singularities = new AtomicLongArray(nVertices);
        // Starting from +infinity leaves an infinite threshold on any vertex that has no finite
        // edge.
        PS.stream(IntStream.range(0, nVertices)).forEach(i -> singularities.set(i, LINFINITY));

        PS.stream(IntStream.range(0, nCells)).forEach(cell -> {
            // 4 vertices of the current cell
            final int[] v = new int[4];
            // Records this cell as incident for each valid corner; concurrent visits may overwrite
            // each other, leaving one of the incident cells.
            for (int s = 0; s < 4; s++) {
                v[s] = Shortcuts.cv(td, cell, s);
                if (td.isValidVertex(v[s])) {
                    v2c.set(v[s], cell);
                }
            }

            // every pair of finite points for a certain cell is an edge
            for (int[] P : PAIRS6) {

                int va = v[P[0]];
                int vb = v[P[1]];
                // Only edges with two valid, finite ends give a threshold.
                if (!td.isValidVertex(va) || !td.isValidVertex(vb) || td.isInfiniteVertex(va) || td.isInfiniteVertex(vb)) {
                    continue;
                }

                Double4 ga = Shortcuts.vg(td, va);
                Double4 gb = Shortcuts.vg(td, vb);

                double dx = ga.x0() - gb.x0();
                double dy = ga.x1() - gb.x1();
                double dz = ga.x2() - gb.x2();

                // Half the gap between the two balls: centre distance minus both x3 values,
                // halved. Example: centres 10 apart with x3 values 2 and 3 give h = 2.5.
                final double h = (Math.sqrt(dx * dx + dy * dy + dz * dz) - ga.x3() - gb.x3()) * 0.5;
                // stored as raw bits so the atomic array can hold the value
                long h_long = Double.doubleToLongBits(h);
                // The minimum is taken on raw bits; for zero, positive and +infinity values the
                // long order of the bits matches the double order.
                singularities.accumulateAndGet(va, h_long, Math::min);
                singularities.accumulateAndGet(vb, h_long, Math::min);
            }
        });

        PS.setAll(vertexToIncidentCell = new int[nVertices], i -> v2c.get(i));
        PS.setAll(vertexToSingularityThreshold = new double[nVertices], i -> Double.longBitsToDouble(singularities.get(i)));
        // Descending threshold order, so countSingularVertices can binary search the negated
        // thresholds.
        sortedVerticesBySingularities = PS.stream(IntStream.range(0, td.countVertices()))
                .boxed().sorted((i, j) -> -Double.compare(vertexToSingularityThreshold[i], vertexToSingularityThreshold[j]))
                .mapToInt(i -> i)
                .toArray();
    }

    private void prepareSingularEdges() {
        // Ascending finite edge list; its positions index globalMinima, and Arrays.binarySearch
        // maps an edge back to its position.
        final long[] sortedPairs = getAllFinitePairsSorted();

        // intervals from MAX nodes whose third neighbor is a MIN node
        // or an infinite degenerated cell
        intervals = PS.stream(IntStream.range(td.countCells(), nod.countNodes()))
                .filter(node -> {
                    // Only nodes after the cell nodes are scanned; a MAX node gives an interval
                    // when its slot-2 neighbour is a MIN node or an infinite degenerated cell.
                    if (!nod.isMaxNode(node)) {
                        return false;
                    }
                    int bt = nod.getNeighboringNode(node, 2);
                    return nod.isMinNode(bt)
                            || (nod.isCellNode(bt) && td.isDegeneratedCell(bt) && td.isInfiniteCell(bt));
                }).mapToObj(node -> {
            int bt = nod.getNeighboringNode(node, 2);
            // The interval spans the MAX weight and the MIN weight, or reaches +infinity in the
            // infinite-cell case; createInterval puts the smaller first.
            double end = nod.isMinNode(bt) ? nod.getNodeWeight(bt) : Double.POSITIVE_INFINITY;

            return createInterval(nod.getNodeWeight(node),
                    end,
                    nod.getEllipticPair(node),
                    bt);
        }).filter(x -> x != null)
                .collect(Collectors.toCollection(ArrayList::new));

        // Per finite edge, the lowest-weight node found among the facets containing it; -1 means
        // none yet.
        final AtomicIntegerArray globalMinima = new AtomicIntegerArray(sortedPairs.length);
        PS.stream(IntStream.range(0, sortedPairs.length)).forEach(i -> globalMinima.set(i, -1));

        PS.stream(IntStream.range(0, td.countCells())).forEach(cell -> {
            // the 4 vertices of the current cell
            int[] v = {Shortcuts.cv(td, cell, 0),
                Shortcuts.cv(td, cell, 1),
                Shortcuts.cv(td, cell, 2),
                Shortcuts.cv(td, cell, 3)
            };
            int[] pairs = new int[PAIRS6.length];

            // fill the pairs
            for (int i = 0; i < PAIRS6.length; i++) {
                int va = v[PAIRS6[i][0]];
                int vb = v[PAIRS6[i][1]];
                boolean ok = td.isFiniteVertex(va) && td.isFiniteVertex(vb);
                // Position of each of the six edges in sortedPairs, or -1 when an end is not
                // finite.
                pairs[i] = ok
                        ? Arrays.binarySearch(sortedPairs, TriangulationUtil.makeSortedPair(va, vb))
                        : -1;
            }

            double cellRadius = nod.getNodeWeight(cell);
            // loop all 4 slots
            for (int slot = 0; slot < 4; slot++) {

                // slots = 3 other slots != s
                final int[] R3 = REM4[slot];
                int v0 = v[R3[0]];
                int v1 = v[R3[1]];
                int v2 = v[R3[2]];

                if (!td.isValidVertex(v0) || !td.isValidVertex(v1) || !td.isValidVertex(v2)) {
                    // not all slots point to an actual vertex, so ignore this situation
                    continue;
                }

                // find corresponding MIN node
                int lm = nod.findMinNode(cell, slot);

                // Node bounding the facet opposite this slot: its MIN node if any, else the
                // lighter of this cell and its neighbour, keeping the cell on ties or when the
                // neighbour is not a valid cell.
                final int minNode;
                if (lm >= 0) {
                    // MIN node found
                    minNode = lm;
                } else {
                    // it must be that the cell is not degenerate or it is an infinite cell
                    assert !td.isDegeneratedCell(cell) || td.isInfiniteCell(cell);
                    // else consider the neighbor or this cell if none valid
                    int neighbor = Shortcuts.cn(td, cell, slot);

                    double neighborRadius
                            = td.isValidCell(neighbor)
                            ? nod.getNodeWeight(neighbor)
                            : Double.POSITIVE_INFINITY;

                    // check if neighbor is better
                    minNode = neighborRadius < cellRadius
                            ? neighbor
                            : cell;
                }

                // Edges of the facet opposite slot; for example slot 0 maps to pairs 3, 4 and 5,
                // which are (1,2), (1,3) and (2,3).
                int[] localPairs = CELL_TO_PAIRS[slot];

                // keep the lowest-weight node for each pair of this facet
                for (int i : localPairs) {
                    int pi = pairs[i];
                    if (pi >= 0) {
                        // Keeps whichever valid node weighs less, with ties going to the newly
                        // offered node; accumulateAndGet may apply the function again under
                        // contention, so it only reads weights.
                        globalMinima.accumulateAndGet(pi, minNode, (a, b) -> {
                            boolean validA = a >= 0;
                            boolean validB = b >= 0;
                            if (validA && validB) {
                                return nod.getNodeWeight(a) < nod.getNodeWeight(b)
                                        ? a
                                        : b;
                            }
                            return validA ? a : b;
                        });
                    }
                }
            }
        });

        final List<Interval> basicIntervals
                = PS.stream(IntStream.range(0, sortedPairs.length))
                        .mapToObj(i -> {

                            long pair = sortedPairs[i];
                            int va = TriangulationUtil.getFirst(pair);
                            int vb = TriangulationUtil.getSecond(pair);

                            int gm = globalMinima.get(i);
                            // An edge gets an interval only when its lowest node passes
                            // isMinimumForInterval or is an infinite degenerated cell.
                            if (gm >= 0 && (isMinimumForInterval(gm, va, vb)
                                    || nod.isCellNode(gm) && td.isDegeneratedCell(gm) && td.isInfiniteCell(gm)
                                    )) {
                                // start is half the gap between the end balls, as in the vertex
                                // thresholds, clamped at 0 below; end is the weight of that node.
                                final double start = distance(va, vb, vertexCoordinates) * 0.5;
                                final double end = nod.getNodeWeight(gm);

                                // ignore intervals with a non-positive end
                                if (end > 0.) {
                                    // createInterval swaps the two values if start exceeds end, so
                                    // start 3 and end 2 give the interval [2, 3].
                                    return createInterval(Math.max(start, 0.), end, pair, gm);
                                }
                            }

                            return null;
                        }).filter(o -> o != null)
                        .collect(Collectors.toList()); // eliminate nulls

        // maybe merge with the main intervals list
        if (intervals == null) {
            intervals = new ArrayList<>(basicIntervals);
        } else {
            intervals.ensureCapacity(intervals.size() + basicIntervals.size());
            intervals.addAll(basicIntervals);
            intervals.trimToSize();
        }
    }

    /**
     * Rejects non-MIN nodes at once; otherwise it finds a cell and slot for the node, takes the
     * third facet vertex vc besides va and vb, and runs a side test in a frame centred on the
     * node's position.
     */
    private boolean isMinimumForInterval(int node, int va, int vb) {
        if (!nod.isMinNode(node)) {
            return false;
        }
        int cell, slot;
        int next = nod.getNeighboringNode(node, 1);
        int prev = nod.getNeighboringNode(node, 0);
        if (next != prev || !nod.isMaxNode(next)) {
            // walk back until a cell node is reached
            int x = node;
            int tmp;
            for (; !nod.isCellNode(prev); prev = nod.getNeighboringNode(tmp, 0)) {
                tmp = x;
                x = prev;
            }
            cell = prev;
            int s2 = -1;
            for (int s = 0; s < 4; s++) {
                if (nod.getNeighboringNode(cell, s) == x) {
                    s2 = s;
                    break;
                }
            }
            slot = s2;
        } else {
            // degenerated cell: use its empty slot
            cell = nod.getNeighboringNode(next, 3);
            // When both neighbours are the same MAX node, the cell is that node's slot-3 neighbour
            // and the facet is its empty slot.
            slot = td.findEmptySlot(cell);
            assert td.isDegeneratedCell(cell) && slot != -1;
        }

        // determine opposite vertex vc with respect to edge (va, vb)
        final int[] R3 = REM4[slot];
        int v0 = Shortcuts.cv(td, cell, R3[0]);
        int v1 = Shortcuts.cv(td, cell, R3[1]);
        int v2 = Shortcuts.cv(td, cell, R3[2]);
        int vc = TriangulationUtil.getThird(v0, v1, v2, va, vb);

        final Array2D pos = nod.nodePositions();
        // Node position with its weight; only its position is used, as the origin o of the
        // directions.
        Double4 gm = new Double4(
                pos.getDouble(node, 0),
                pos.getDouble(node, 1),
                pos.getDouble(node, 2),
                nod.getNodeWeight(node));
        Double4 ga = getGeometry(va, this.vertexCoordinates);
        Double4 gb = getGeometry(vb, this.vertexCoordinates);
        Double4 gc = getGeometry(vc, this.vertexCoordinates);

        // directions in 3-dimensional space
        Double3 o = new Double3(gm.x0(), gm.x1(), gm.x2());
        // Directions from o to each vertex, so o itself is the origin of this frame.
        Double3 da = TriangulationUtil.direction(ga, o);
        Double3 db = TriangulationUtil.direction(gb, o);
        Double3 dc = TriangulationUtil.direction(gc, o);

        // absolute cosines between the directions
        double ab = Math.abs(Vectors.dot(da, db));
        double ac = Math.abs(Vectors.dot(da, dc));
        double bc = Math.abs(Vectors.dot(db, dc));

        // pick the least aligned pair of directions
        double minABC = Math.min(ab, Math.min(ac, bc));
        // On ties the earlier pair wins, in the order ab, ac, bc.
        final Double3 u, v;
        if (ab == minABC) {
            u = da;
            v = db;
        } else if (ac == minABC) {
            u = da;
            v = dc;
        } else {
            u = db;
            v = dc;
        }

        // u × v is normal to the plane of the chosen directions; crossing it with db - da gives w,
        // perpendicular to both the edge direction db - da and that normal.
        Double3 w = Vectors.cross(Vectors.sub(db, da), Vectors.cross(u, v));

        // check whether the origin and dc lie on the same side with respect to w through da
        double s1 = Math.signum(-Vectors.dot(w, da));
        // s1 is the side of the origin and s2 the side of dc relative to the plane through da with
        // normal w; equal signs, including both zero, count as the same side.
        double s2 = Math.signum(Vectors.dot(w, Vectors.sub(dc, da)));
        return s1 == s2;
    }

    /**
     * Descending order of end lets countSingularEdges treat the negated ends as an ascending list.
     */
    private void sortIntervals() {
        if (intervals == null) {
            intervals = new ArrayList<>();
        } else {
            intervals.sort((a, b) -> -Double.compare(a.getEnd(), b.getEnd()));
        }
    }

    /**
     * Orders two radii into an interval: start is the smaller, clamped at 0, end the larger, and
     * the result is null when end is not above 0. Examples: (3, 1.5) gives [1.5, 3], (-1, 2) gives
     * [0, 2], (-1, 0) gives null.
     */
    private static Interval createInterval(double radiusA,
            double radiusB,
            long pair, int node) {
        final double start = Math.max(Math.min(radiusA, radiusB), 0.);
        final double end = Math.max(radiusA, radiusB);

        return end <= 0.
                ? null
                : new Interval(start, end, pair, node);
    }

    /**
     * Centre distance minus the sum of both column-3 values; negative when that sum exceeds the
     * distance.
     */
    private static double distance(int a, int b, Array2D coords) {
        double dx = coords.getDouble(b, 0) - coords.getDouble(a, 0);
        double dy = coords.getDouble(b, 1) - coords.getDouble(a, 1);
        double dz = coords.getDouble(b, 2) - coords.getDouble(a, 2);
        double sr = coords.getDouble(b, 3) + coords.getDouble(a, 3);
        return (Math.sqrt(dx * dx + dy * dy + dz * dz) - sr);
    }

    /**
     * Reads the four columns of row i into one Double4.
     */
    private static Double4 getGeometry(int i, Array2D c) {
        return new Double4(
                c.getDouble(i, 0),
                c.getDouble(i, 1),
                c.getDouble(i, 2),
                c.getDouble(i, 3));
    }

}
