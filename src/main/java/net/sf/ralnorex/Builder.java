/*
 * Builds a weighted-point triangulation into a given Triangulation. Vertex 0 is a fixed infinite
 * vertex, each validated input point becomes a finite vertex, and coincident points keep only the
 * heaviest one. A pluggable CellDiscovery proposes cells and a ComponentDiscovery traces them into
 * components. Each component raises a per-vertex counter, and redundant or blocked vertices are
 * excluded from seeding. A first pass seeds a component from every uncovered vertex; a priority
 * queue then blocks each component's inner vertices and reseeds from hierarchy vertices whose
 * counters reach zero.
 */
package net.sf.ralnorex;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.sf.ralnorex.cell_discoveries.BruteForce;
import net.sf.ralnorex.events.DefaultEventSource;
import net.sf.ralnorex.events.EventListener;
import net.sf.ralnorex.events.EventSource;
import net.sf.ralnorex.events.EventSupport;
import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.Component;
import net.sf.ralnorex.structure.ComponentInfo;
import net.sf.ralnorex.structure.Queries;
import net.sf.ralnorex.structure.Triangulation;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.structure.VertexHandle;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.util.Functions;
import net.sf.ralnorex.util.Identification;

/**
 * The main class for construction of a triangulation of weighted points.
 *
 */
public class Builder implements EventSupport {

    /**
     * The geometry of the infinite vertex.
     */
    private static final Double4 INF_WPOINT = new Double4(
            Double.NaN, Double.NaN, Double.NaN, Double.POSITIVE_INFINITY);

    /**
     * Marks a missing vertex ID; isBlocked treats it as blocked and computeMissingComponents skips
     * it.
     */
    private static final int INVALID_ID = -1;

    /**
     * Counter value that flags a vertex as redundant; ordinary counters are zero or a count of
     * components, so -1 cannot collide with them.
     */
    private static final int VERTEX_COUNTER_REDUNDANT = -1;

    /**
     * The infinite vertex is always the first one added, so it owns ID 0 and finite vertices start
     * at 1.
     */
    private static final int INF_VERTEX_ID = 0;

    /**
     * First finite vertex ID; seeding starts here so the infinite vertex is never used as a
     * component seed.
     */
    private static final int FIN_VERTICES_BEGIN = 1;

    /**
     * ID of the virtual root component.
     */
    private static final int VIRTUAL_ROOT_COMPONENT_ID = 0;

    /**
     * Target triangulation, set only while build runs and cleared in its finally block.
     */
    private Triangulation mQT;

    /**
     * Per-build instances created by reflection from the factory classes below.
     */
    private CellDiscovery mCellDiscovery;

    private ComponentDiscovery mComponentDiscovery;

    /**
     * Class checked in the constructor for a public no-argument constructor and instantiated anew
     * by each build.
     */
    private final Class<? extends CellDiscovery> mCellDiscoveryFactory;

    private final Class<? extends ComponentDiscovery> mComponentDiscoveryFactory;

    /**
     * Cells created so far in this build, keyed by vertex IDs and orientation, so component
     * tracing can reuse a cell instead of creating a duplicate.
     */
    private final HashMap<CellItem,Cell> mComputedCells = new HashMap<>();

    /**
     * Per vertex ID: the number of components counted for that vertex (for ID 0, infinite
     * components), or VERTEX_COUNTER_REDUNDANT. A value of 0 means the vertex is not yet covered
     * by any component.
     */
    private int[] mVertexCounters;

    /**
     * Vertices in the order the triangulation reports them, used as a lookup by vertex ID.
     */
    private Vertex[] mVertices;

    /**
     * Vertices excluded from further cell discovery; mNumBlockedVertices tracks how many bits are
     * set so the count need not be recomputed.
     */
    private BitSet mBlockedVertices;

    private int mNumBlockedVertices = 0;

    /**
     * Number of vertices marked redundant; verify allows this many extra vertices without an
     * ordinary main component.
     */
    private int mNumRedundantVertices = 0;

    /**
     * Receives redundancy reports from the cell discovery; registered at the start of each build
     * and removed in its finally block.
     */
    private EventListener<RedundantVertexEvent> mRedundantVertexEventListener = event -> redundantVertexFound(event);


    private final DefaultEventSource<RedundantVertexEvent> mRedundantVertexEventSource =
            DefaultEventSource.create();

    private final DefaultEventSource<InitializationFinishedEvent> mInitializationFinishedEventSource =
            DefaultEventSource.create();

    private final DefaultEventSource<VerticesCreatedEvent> mVerticesCreatedEventSource =
            DefaultEventSource.create();

    /**
     * Slots (vertices, or faces opposite them) per cell.
     */
    private static final int N_SLOTS = 4;

    private static final String ERR_CTOR =
            "The discovery class does not have a public no-argument constructor.";



    /**
     * Uses the component-tracing class supplied by the given strategy.
     */
    public Builder(Class<? extends CellDiscovery> cellDiscoveryClass, ComponentTracingStrategy ts) {
        this(cellDiscoveryClass, ts.getTracerClass());
    }

    private Builder(Class<? extends CellDiscovery> cellDiscoveryClass,
            Class<? extends ComponentDiscovery> compDiscoveryClass) {
        // getConstructor finds only public constructors, so a class whose no-argument constructor
        // is missing or not public fails here rather than at build time.
        try {
            cellDiscoveryClass.getConstructor();
            compDiscoveryClass.getConstructor();
        } catch (NoSuchMethodException | SecurityException ex) {
            throw new IllegalArgumentException(ERR_CTOR, ex);
        }
        mCellDiscoveryFactory = cellDiscoveryClass;
        mComponentDiscoveryFactory = compDiscoveryClass;
    }

    /**
     * Defaults to brute-force cell discovery with sequential component tracing.
     */
    public Builder() {
        this(BruteForce.class, SequentialComponentDiscovery.class);
    }

    /**
     * Fills out, which must hold no vertices yet, and returns it. Steps run in a fixed order:
     * vertices and duplicates are resolved before any cell is computed, and redundancy chains are
     * flattened only after all redundancy reports are in. The finally block detaches the listener
     * and drops per-build references even when a step throws.
     */
    public <T extends Triangulation> T build(Iterator<? extends Double4> wpIterator, T out)
            throws TopologyException, InterruptedException {
        EventSource<RedundantVertexEvent> es = null;

        try {
            mQT = out;
            // Fresh discovery instances per build keep discovery state from carrying over between
            // builds.
            mCellDiscovery = mCellDiscoveryFactory.newInstance();
            mComponentDiscovery = mComponentDiscoveryFactory.newInstance();

            // Only a discovery that supports events and offers a RedundantVertexEvent source gets
            // the listener; otherwise redundancy comes only from duplicate points and failed
            // seeds.
            if (mCellDiscovery instanceof EventSupport) {
                es = ((EventSupport)mCellDiscovery).getEventSource(RedundantVertexEvent.class);
                if (es != null) {
                    es.addListener(mRedundantVertexEventListener);
                }
            }

            initialize(wpIterator);
            checkInfiniteVertex();
            computeTriangulation();
            compressRedundancyCauseTrees();
            verify();
            return out;

        } catch (InstantiationException | IllegalAccessException ex) {
            throw new IllegalStateException("Cannot instantiate a discovery implementation.", ex);
        } finally {
            if (es != null) {
                es.removeListener(mRedundantVertexEventListener);
            }
            mComponentDiscovery = null;
            mCellDiscovery = null;
            mBlockedVertices = null;
            mQT = null;
        }
    }

    /**
     * Returns one of three fixed sources for its own event class and null for any other; the
     * unchecked casts hold because each source matches the class it is returned for.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <E extends EventObject> EventSource<E> getEventSource(Class<E> eventClass) {
        if (RedundantVertexEvent.class.equals(eventClass)) {
            return (EventSource<E>)mRedundantVertexEventSource;
        } else if (InitializationFinishedEvent.class.equals(eventClass)) {
            return (EventSource<E>)mInitializationFinishedEventSource;
        } else if (VerticesCreatedEvent.class.equals(eventClass)) {
            return (EventSource<E>)mVerticesCreatedEventSource;
        } else {
            return null;
        }
    }

    /**
     * Records the causing vertex, then flags the vertex redundant, which fires this builder's own
     * RedundantVertexEvent, and blocks it so discovery ignores it.
     */
    private void redundantVertexFound(RedundantVertexEvent e) {
        final int redundantVID = e.getRedundantVertexID();
        final int causeVID = e.getCausingVertexID();

        mQT.setRedundancyCause(mVertices[redundantVID], mVertices[causeVID]);
        markRedundant(redundantVID);
        markBlocked(redundantVID);
    }

    /**
     * Counts vertices whose main component is null or the virtual root, once any component exists,
     * and fails if that count exceeds two plus the number of redundant vertices; orientation is
     * checked afterwards.
     */
    private void verify() throws TopologyException {
        Triangulation t = mQT;
        final int nRedundant = mNumRedundantVertices;
        int nCompWithoutMain = 0;

        if (!t.components().isEmpty()) {
            Component root = t.components().get(VIRTUAL_ROOT_COMPONENT_ID);
            for (Vertex v : t.vertices()) {
                Component k = v.getMainComponent();
                if (k == null || k == root) {
                    ++nCompWithoutMain;
                }
            }
        }

        if (nCompWithoutMain > 2 + nRedundant) {
            throw new TopologyException("Verification failed: " + nCompWithoutMain +
                    " there are components without ordinary main component, and " + nRedundant + " redundant vertices.");
        }

        verifyOrientation();
    }

    /**
     * For each slot, the other three slots in ascending order, i.e. the face opposite that slot.
     */
    private static final int[][] REMAINING_SLOTS = {
        {1,2,3}, {0,2,3}, {0,1,3}, {0,1,2}
    };

    /**
     * For every non-degenerate cell with finite weight and each face shared with a finite
     * neighbor, requires nonzero orientations that are opposite on the two sides. The neighbor's
     * slot for that face is found as the one whose vertex is not among the face vertices.
     */
    private void verifyOrientation() {
        Triangulation t = mQT;

        for (Cell cell : t.cells()) {
            if (cell.isDegenerate() || Double.isInfinite(cell.getGeometry().x3())) {
                continue;
            }

            for (int i=0; i<N_SLOTS; ++i) {
                int[] RS = REMAINING_SLOTS[i];
                Vertex[] faceV = { cell.getVertex(RS[0]),
                                   cell.getVertex(RS[1]),
                                   cell.getVertex(RS[2]) };

                Cell neighbor = cell.getNeighbor(i);
                assert !neighbor.isDegenerate();

                if (Double.isInfinite(neighbor.getGeometry().x3())) {
                    continue;
                }

                int orient_i = cell.getOrientation(i);
                if (orient_i == 0) {
                    throw new TopologyException("Verification failed: Zero orienation of the cell " + cell);
                }

                // Only slots whose vertex lies off the shared face are compared.
                for (int j=0; j<N_SLOTS; ++j) {
                    Vertex v = neighbor.getVertex(j);
                    if (v == faceV[0] || v == faceV[1] || v == faceV[2]) {
                        continue;
                    }

                    assert neighbor.getNeighbor(j) == cell;
                    int orient_j = neighbor.getOrientation(j);

                    if (orient_i != -orient_j || orient_j == 0) {
                        throw new TopologyException("Verification failed: Bad orientation ("
                                + orient_i + ", " + orient_j + ") between cells " + cell + " and " + neighbor);
                    }
                }
            }
        }
    }

    /**
     * The root component is added first so it takes VIRTUAL_ROOT_COMPONENT_ID, which verify looks
     * up; links are finished only after all components exist.
     */
    private void computeTriangulation() throws TopologyException, InterruptedException {
        mQT.addNewComponent(); // the top-most root
        computeFullCovering();
        computeMissingComponents();
        mQT.finishLinks();
    }

    /**
     * Order matters: duplicates get redundancy causes before the discovery is initialized, and
     * blocking waits until after it, because markBlocked calls disable on the discovery.
     */
    private void initialize(Iterator<? extends Double4> wpIterator) {
        mComputedCells.clear();
        mVertexCounters = null;

        createVertices(wpIterator);
        mBlockedVertices = new BitSet(mVertices.length);
        mNumBlockedVertices = 0;
        mNumRedundantVertices = 0;

        findRedundantVerticesInDuplicities();
        mCellDiscovery.initialize(mQT.vertices());

        // Vertices that already have a redundancy cause here are flagged and blocked so no
        // component is seeded from them.
        for (Vertex v : mQT.vertices()) {
            Vertex rc = v.getRedundancyCause();
            if (rc != null) {
                int vid = Identification.identify(v);
                markRedundant(vid);
                markBlocked(vid);
            }
        }

        mInitializationFinishedEventSource.notifyListeners(new InitializationFinishedEvent(this));
    }

    /**
     * Returns an already created cell with the same vertex IDs and, for a non-degenerate cell, the
     * same orientation, or null if none exists.
     */
    private Cell findCell(Cell candidate) {
        CellItem key = new CellItem(candidate);
        return mComputedCells.get(key);
    }

    /**
     * Adds the infinite vertex first, then one vertex per input point in iterator order; counters
     * and the lookup array are sized after all vertices exist.
     */
    private void createVertices(Iterator<? extends Double4> wpIterator) {
        Triangulation qt = mQT;

        assert qt.vertices().isEmpty();

        VertexHandle infVertex = qt.addNewVertex();
        assert infVertex.getID() == INF_VERTEX_ID;
        qt.setGeometry(infVertex, INF_WPOINT);

        while (wpIterator.hasNext()) {
            Double4 wp = wpIterator.next();
            check(wp);
            Vertex v = qt.addNewVertex();
            qt.setGeometry(v, wp);
        }

        int n = qt.vertices().size();
        mVertexCounters = new int[n];
        mVertices = qt.vertices().toArray(new Vertex[n]);

        mVerticesCreatedEventSource.notifyListeners(new VerticesCreatedEvent(this));
    }

    /**
     * Groups vertices by exact position and, in each group of two or more, gives every vertex but
     * the heaviest that heaviest one as its redundancy cause. Ties keep the earliest vertex, since
     * only a strictly larger weight replaces the maximum. Example: weights 2, 5, 5 at one point:
     * the first 5 wins and the other two point to it.
     */
    private void findRedundantVerticesInDuplicities() {
        final long NZ = Double.doubleToLongBits(-0.0);
        Map<Double3,List<Vertex>> p2v = new HashMap<>(256);

        for (Vertex v : mQT.vertices()) {
            Double4 g = v.getGeometry();
            double x = g.x0();
            double y = g.x1();
            double z = g.x2();
            // -0.0 is replaced by 0.0 so points differing only in the sign of a zero coordinate
            // share a key.
            Double3 key = new Double3(
                    (NZ == Double.doubleToLongBits(x)) ? 0. : x,
                    (NZ == Double.doubleToLongBits(y)) ? 0. : y,
                    (NZ == Double.doubleToLongBits(z)) ? 0. : z);

            // For a repeated position putIfAbsent returns the existing list and this vertex is
            // appended; for a new position the stored singleton list already holds it.
            List<Vertex> l = p2v.putIfAbsent(key, new ArrayList<>(Collections.singletonList(v)));
            if (l != null) {
                l.add(v);
            }
        }

        for (List<Vertex> list : p2v.values()) {
            if (list.size() <= 1) {
                continue;
            }

            Vertex max = list.get(0);
            for (Vertex v : list) {
                if (max.getGeometry().x3() < v.getGeometry().x3()) {
                    max = v;
                }
            }

            int maxVID = Identification.identify(max);

            for (Vertex v : list) {
                int vid = Identification.identify(v);
                if (vid != maxVID) {
                    mQT.setRedundancyCause(mVertices[vid], mVertices[maxVID]);
                }
            }
        }
    }

    /**
     * Path compression: every vertex in a redundancy chain is re-pointed straight at the chain's
     * root, the vertex with no cause. Example: a→b→c→r ends as a→r, b→r, c→r; a vertex that is its
     * own root is left alone.
     */
    private void compressRedundancyCauseTrees() {
        for (Vertex v : mQT.vertices()) {
            Vertex root = v;
            Vertex rc;
            for (;;) {
                rc = root.getRedundancyCause();
                if (rc == null) {
                    break;
                }
                root = rc;
            }

            if (root == v) {
                continue;
            }

            // Walks the original chain from v, rewriting each link until it meets a vertex already
            // pointing at root.
            for (;;) {
                rc = v.getRedundancyCause();
                if (rc == root) {
                    break;
                }
                mQT.setRedundancyCause(v, root);
                v = rc;
            }
        }
    }

    /**
     * Seeds a component from each finite vertex whose counter is still 0, in ID order; vertices
     * covered by a component created earlier in the loop have a positive counter and are skipped.
     * A vertex with no usable incident cell becomes redundant and blocked.
     */
    private void computeFullCovering() throws TopologyException, InterruptedException {
        int nVertices = mQT.vertices().size();

        for (int vertexId = FIN_VERTICES_BEGIN; vertexId < nVertices; ++vertexId) {
            if (isIsolated(vertexId) && !isRedundant(vertexId)) {
                Component component = computeComponent(vertexId);
                if (component == null) {
                    // VertexId is redundant
                    markRedundant(vertexId);
                    markBlocked(vertexId);
                }
            }
        }
    }

    /**
     * Takes components in ComponentComparator order. Each one blocks its finite vertices except
     * its two hierarchy vertices; each finite hierarchy vertex then loses one count, and one
     * reaching 0 seeds a new component that joins the queue. With fewer than three unblocked
     * vertices left, reseeding stops but the rest of the queue is still drained and blocked.
     */
    private void computeMissingComponents() throws TopologyException, InterruptedException
    {
        Triangulation qt = mQT;
        Collection<? extends Vertex> vertices = qt.vertices();
        Collection<? extends Component> components = qt.components();

        int nVertices = vertices.size();
        PriorityQueue<Component> queue = new PriorityQueue<>(components.size(), new ComponentComparator());
        queue.addAll(components);

        // Reused buffer for the two hierarchy vertex IDs of the current component.
        int[] bb = { INVALID_ID, INVALID_ID };

        while (!queue.isEmpty()) {
            Component comp = queue.remove();
            blockVertices(comp);

            int nVerticesLeft = nVertices - getBlockedCount();
            if (nVerticesLeft < 3) {
                continue;
            }

            bb[0] = Identification.identify(comp.getHierarchyVertex(0));
            bb[1] = Identification.identify(comp.getHierarchyVertex(1));

            for (int i=0; i<bb.length; ++i) {
                int bb_i = bb[i];
                // The infinite vertex and INVALID_ID are never reseeded.
                if (bb_i == INF_VERTEX_ID || bb_i == INVALID_ID) {
                    continue;
                } else {
                    // Drops the count for this component; at 0 a new component is seeded from this
                    // vertex, which the assertion requires to be unblocked.
                    int counter = --mVertexCounters[bb_i];
                    assert counter >= 0 && !isBlocked(bb_i);

                    if (counter == 0) {
                        Component missingComp = computeComponent(bb_i);
                        assert missingComp != null;
                        queue.add(missingComp);
                    }
                }
            }
        }
    }

    /**
     * True for counter 0 and also for redundant vertices (-1), so callers also test isRedundant.
     */
    private boolean isIsolated(int vertexId) {
        return mVertexCounters[vertexId] <= 0;
    }

    /**
     * Idempotent: a vertex is counted and reported as redundant only once, with the ID of its
     * redundancy cause, or -1 if it has none.
     */
    private void markRedundant(int vertexId) {
        if (mVertexCounters[vertexId] != VERTEX_COUNTER_REDUNDANT) { // not yet redundant?
            mVertexCounters[vertexId] = VERTEX_COUNTER_REDUNDANT;
            ++mNumRedundantVertices;
            mRedundantVertexEventSource.notifyListeners(new RedundantVertexEvent(this, vertexId,
                    Identification.identify(mVertices[vertexId].getRedundancyCause())));
        }
    }

    /**
     * INVALID_ID counts as blocked.
     */
    private boolean isBlocked(int vertexID) {
        return vertexID == INVALID_ID || mBlockedVertices.get(vertexID);
    }

    /**
     * Idempotent; only the first call for a vertex raises the count and tells the discovery to
     * ignore the vertex.
     */
    private void markBlocked(int vertexID) {
        if (!mBlockedVertices.get(vertexID)) {
            mBlockedVertices.set(vertexID);
            ++mNumBlockedVertices;
            mCellDiscovery.disable(mVertices[vertexID]);
        }
    }

    private int getBlockedCount() {
        return mNumBlockedVertices;
    }

    /**
     * Collects the finite vertices of all cells in the component and blocks each except the two
     * hierarchy vertices, which stay available for reseeding.
     */
    private void blockVertices(Component component)
    {
        ComponentInfo informer = new ComponentInfo();
        Queries q = new Queries();
        for (Cell cell : q.findCells(component)) {
            informer.update(cell);
        }

        int[] bb = { Identification.identify(component.getHierarchyVertex(0)),
                     Identification.identify(component.getHierarchyVertex(1)) };

        for (Vertex v : informer.getFiniteVertices()) {
            int id = v.getID();
            if (bb[0] != id && bb[1] != id) {
                markBlocked(id);
            }
        }
    }

    private boolean isRedundant(int vertexId) {
        return mVertexCounters[vertexId] == VERTEX_COUNTER_REDUNDANT;
    }

    /**
     * Returns null when the discovery finds no incident cell or one with degeneracy 3 or more,
     * which callers treat as redundancy. A first cell with degeneracy 1 or 2 forms a component
     * alone; otherwise tracing continues through the handler below.
     */
    private Component computeComponent(int vertexId) throws TopologyException, InterruptedException {
        assert vertexId >= FIN_VERTICES_BEGIN;

        ComponentInfo informer = new ComponentInfo();
        Vertex vertex = mVertices[vertexId];

        Cell firstCandidate = mCellDiscovery.computeIncidentCell(vertex);
        if (firstCandidate == null || firstCandidate.getDegeneracy() >= 3) {
            return null;
        }

        Cell firstCell = createCell(firstCandidate);
        informer.update(firstCell);

        int degeneracy = informer.getDegeneracy();
        if (degeneracy > 0) {
            // degenerate component, no neighbors to trace
            assert degeneracy < 3;
            return createComponent(informer);
        }

        // Called for each traced face: reuses a matching computed cell or creates and records a
        // new one, links both sides, and returns the cell only when it is new, else null. The
        // interruption check lets a long trace be cancelled.
        ComponentDiscovery.Handler handler = (startCell, slot, endCellTemplate) -> {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // try to find the end cell
            Cell endCell = findCell(endCellTemplate);
            boolean found = endCell != null;

            if (!found) { // Create a new cell
                endCell = createCell(endCellTemplate);
                informer.update(endCell);
            }

            bindCells(startCell, slot, endCell);

            return found ? null : endCell;
        };

        Cell cell = firstCell;
        // Unless its weight is infinite, the first cell's orientation is reset to the sign of the
        // orientation function; a value of -0.3 stores -1.
        if (Double.isInfinite(cell.getGeometry().x3())) {
            // skip orientation evaluation
        } else {
            double o = Functions.cellOrientation().evaluate(cell).doubleValue();
            o = Math.signum(o);
            mQT.setOrientation(cell, (int)o);
        }
        mComponentDiscovery.computeCells(firstCell, mCellDiscovery, handler);
        return createComponent(informer);
    }

    /**
     * Adds the component and raises the counter of each of its vertices, including the infinite
     * vertex for an infinite component, so they are no longer isolated.
     */
    private Component createComponent(ComponentInfo info) {
        Component comp = mQT.addNewComponent(info);

        if (info.isInfinite()) {
            assert mVertexCounters[INF_VERTEX_ID] >= 0 &&
                    !isRedundant(INF_VERTEX_ID) && !isBlocked(INF_VERTEX_ID);
            ++mVertexCounters[INF_VERTEX_ID];
        }

        for (Vertex v : info.getFiniteVertices()) {
            int id = v.getID();
            assert mVertexCounters[id] >= 0 && !isRedundant(id) && !isBlocked(id);
            ++mVertexCounters[id];
        }

        return comp;
    }

    /**
     * Copies the candidate's four vertices, geometry and, for a non-degenerate cell, orientation
     * into a new cell and registers it for findCell.
     */
    private Cell createCell(Cell candidate) {
        Triangulation qt = mQT;
        Cell cell = qt.addNewCell();

        qt.setVertex(cell, 0, candidate.getVertex(0));
        qt.setVertex(cell, 1, candidate.getVertex(1));
        qt.setVertex(cell, 2, candidate.getVertex(2));
        qt.setVertex(cell, 3, candidate.getVertex(3));

        qt.setGeometry(cell, candidate.getGeometry());
        if (!cell.isDegenerate()) {
            qt.setOrientation(cell, candidate.getOrientation());
        }

        mComputedCells.put(new CellItem(cell), cell);
        return cell;
    }

    /**
     * Links the face of cellA opposite slotA to the matching face of cellB. The face vertex IDs
     * are asserted ascending and must appear in cellB in the same order with one slot skipped;
     * slotB is that skipped slot. Example: face IDs 5, 7, 9 and cellB IDs 3, 5, 7, 9 put 7 and 9
     * at slots 2 and 3 and 5 at slot 1, so slotB is 0.
     */
    private void bindCells(Cell cellA, int slotA, Cell cellB) throws TopologyException {
        int s0, s1, s2;
        switch (slotA) {
            case 0: s0=1; s1=2; s2=3; break;
            case 1: s0=0; s1=2; s2=3; break;
            case 2: s0=0; s1=1; s2=3; break;
            case 3: s0=0; s1=1; s2=2; break;
            default:
                assert false;
                throw new IllegalArgumentException("Wrong slot.");
        }

        Vertex v0 = cellA.getVertex(s0);
        Vertex v1 = cellA.getVertex(s1);
        Vertex v2 = cellA.getVertex(s2);

        assert v0 != null && v1 != null && v2 != null &&
                v0.getID() < v1.getID() && v1.getID() < v2.getID();

        int slotB = INVALID_ID;
        if (v1 == cellB.getVertex(2) && v2 == cellB.getVertex(3)) {
            if (v0 == cellB.getVertex(1)) {
                slotB = 0;
            } else if (v0 == cellB.getVertex(0)) {
                slotB = 1;
            }
        } else if (v1 == cellB.getVertex(1) && v0 == cellB.getVertex(0)) {
            if (v2 == cellB.getVertex(3)) {
                slotB = 2;
            } else if (v2 == cellB.getVertex(2)) {
                slotB = 3;
            }
        }

        if (slotB == INVALID_ID) {
            throw new TopologyException("Cannot find a binding slot in the second cell.");
        }

        // A slot may already point at the other cell from an earlier bind; any third cell is an
        // error.
        Cell nA = cellA.getNeighbor(slotA);
        Cell nB = cellB.getNeighbor(slotB);

        if ((nA != null && nA != cellB) || (nB != null && nB != cellA)) {
            throw new TopologyException("A binding slot is occupied by another cell.");
        }

        // Both sides of a shared face must carry nonzero, opposite orientations.
        int orientA = cellA.getOrientation(slotA);
        int orientB = cellB.getOrientation(slotB);

        if (orientA == 0 || orientB == 0 || orientA != -orientB) {
            throw new TopologyException("Bad orienation between cells " + cellA + " and " + cellB);
        }

        mQT.setNeighbor(cellA, slotA, cellB);
        mQT.setNeighbor(cellB, slotB, cellA);
    }

    /**
     * Checks, by assertion only, that the first vertex is the infinite one.
     */
    private void checkInfiniteVertex() {
        Vertex infty = mQT.vertices().iterator().next();
        assert infty.getID() == INF_VERTEX_ID;
    }

    /**
     * Weight 0 is accepted; -0.0 also passes because it is not less than 0.
     */
    private static void check(Double4 wp) {
        for (int i=0; i<4; ++i) {
            double value = wp.get(i);
            if (Double.isNaN(value)) {
                throw new IllegalArgumentException("A weighted point contains NaN: " + wp);
            } else if (Double.isInfinite(value)) {
                throw new IllegalArgumentException("A weighted point contains infinity: " + wp);
            }
        }

        if (wp.x3() < 0) {
            throw new IllegalArgumentException("A weighted point has a negative weight: " + wp);
        }
    }
}
