/*
 * Tests the structure package on a triangulation built from 40 seeded random balls. Sorting, the
 * read-only view, removing infinity with compaction, component and incident-cell queries, and
 * sequential against parallel sorted nodes are covered. Two further cases check that creating from
 * raw data rejects other dimensions and column counts, and that big-brother ties are settled by
 * ID. assertLinksConsistent is shared with BuilderTest to check IDs and mutual neighbour links.
 */
package net.sf.ralnorex.structure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.sf.ralnorex.Builder;
import net.sf.ralnorex.BuilderTest;
import net.sf.ralnorex.arrays.IntArray2D;
import net.sf.ralnorex.tuples.Double4;

public class StructureTest {

    static Triangulation built() throws Exception {
        return new Builder().build(BuilderTest.randomBalls(40, 6).iterator(), new Triangulation());
    }

    /** IDs equal positions, and every neighbour link points back. */
    public static void assertLinksConsistent(Triangulation t) {
        // Null neighbours are skipped, while any other must be the instance stored at its own ID
        // and must list c among its four neighbours.
        for (int i = 0; i < t.cells().size(); i++) {
            Cell c = t.cells().get(i);
            assertEquals(i, c.getID());
            for (int s = 0; s < 4; s++) {
                Cell n = c.getNeighbor(s);
                if (n != null) {
                    assertSame(n, t.cells().get(n.getID()));
                    assertTrue(n.getNeighbor(0) == c || n.getNeighbor(1) == c || n.getNeighbor(2) == c || n.getNeighbor(3) == c);
                }
            }
        }
    }

    @Test
    void editingKeepsIdsAndLinks() throws Exception {
        Triangulation t = built();
        // After sortCells the first vertex column must be non-decreasing, and all links must still
        // hold.
        t.sortCells();
        assertLinksConsistent(t);
        for (int i = 1; i < t.cells().size(); i++) {
            assertTrue(t.cellVertices().getInt(i - 1, 0) <= t.cellVertices().getInt(i, 0));
        }

        // The unmodifiable view must reject each mutator with UnsupportedOperationException.
        Triangulation view = t.unmodifiable();
        assertThrows(UnsupportedOperationException.class, () -> view.setOrientation(view.cells().get(0), 1));
        assertThrows(UnsupportedOperationException.class, view::addNewVertex);
        assertThrows(UnsupportedOperationException.class, view::compact);
        assertThrows(UnsupportedOperationException.class, view::sortCells);

        // Finite cells are counted before removal, so the compacted size can be checked against
        // them.
        long finiteCells = t.cells().stream().filter(c -> !Double.isInfinite(c.getGeometry().x3())).count();
        t.removeInfinity();
        t.compact();
        assertEquals(finiteCells, t.cells().size());
        assertTrue(t.cells().stream().allMatch(c -> !Double.isInfinite(c.getGeometry().x3())));
        assertLinksConsistent(t);
        // After compaction, vertex IDs must run densely from zero and no vertex may keep an
        // infinite radius.
        for (int i = 0; i < t.vertices().size(); i++) {
            assertEquals(i, t.vertices().get(i).getID());
            assertTrue(Double.isFinite(t.vertices().get(i).getGeometry().x3()));
        }
    }

    @Test
    void queriesFindTheCellsOfComponentsAndVertices() throws Exception {
        Triangulation t = built();
        Queries q = new Queries();
        Set<Cell> all = new HashSet<>();
        for (Component k : t.components()) {
            // add returning false would reveal a cell in two components, and the size check below
            // requires every cell to be covered.
            q.findCells(k).forEach(c -> assertTrue(all.add(c)));
        }
        assertEquals(t.cells().size(), all.size());
        for (Vertex v : t.vertices()) {
            Set<Cell> expected = new HashSet<>();
            for (Cell c : t.cells()) {
                for (int s = 0; s < 4; s++) {
                    if (c.getVertex(s) == v) {
                        expected.add(c);
                    }
                }
            }
            List<Cell> found = new ArrayList<>();
            q.findIncidentCells(v).forEach(found::add);
            // Comparing sizes catches duplicates in found, which the set comparison alone would
            // hide.
            assertEquals(expected.size(), found.size());
            assertEquals(expected, new HashSet<>(found));
        }
    }

    @Test
    void sequentialAndParallelNodesAgreeInDescendingWeight() throws Exception {
        Triangulation t = built();
        SortedNodes a = NodesFactory.getDefault(false).createSortedNodes(t);
        SortedNodes b = NodesFactory.getDefault(true).createSortedNodes(t);
        assertEquals(a.countNodes(), b.countNodes());
        // There must be more nodes than cells, and both factories must agree node by node and
        // weight by weight.
        assertTrue(a.countNodes() > t.cells().size());
        for (int i = 0; i < a.countNodes(); i++) {
            assertEquals(a.getSortedNode(i), b.getSortedNode(i));
            assertEquals(a.getNodeWeight(a.getSortedNode(i)), b.getNodeWeight(b.getSortedNode(i)));
            // getSortedIndex must invert getSortedNode, and weights must never rise along the
            // order.
            assertEquals(i, a.getSortedIndex(a.getSortedNode(i)));
            if (i > 0) {
                assertTrue(a.getNodeWeight(a.getSortedNode(i - 1)) >= a.getNodeWeight(a.getSortedNode(i)));
            }
        }
    }

    @Test
    void createTriangulationRejectsOtherDimensionsAndColumnCounts() {
        SimpleTriangulationData d = new SimpleTriangulationData();
        // Dimension 2 is rejected first; after switching to 3, cell vertices with three columns
        // instead of four are rejected.
        d.dimension(2);
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Triangulation.createTriangulation(d))
                .getMessage().startsWith("Unsupported dimension"));
        d.dimension(3);
        d.cellVertices(new IntArray2D(0, 3));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Triangulation.createTriangulation(d))
                .getMessage().startsWith("Wrong number of components"));
    }

    @Test
    void bigBrotherTieGoesToHigherId() {
        // Vertex hash codes change the set order from run to run; the pick must not.
        for (int run = 0; run < 50; run++) {
            // Fifty runs with fresh objects give different hash orders a chance to change the
            // pick.
            Triangulation t = new Triangulation();
            for (Double4 g : new Double4[] { new Double4(0, 0, 0, 1), new Double4(0, 0, 0, 1),
                    new Double4(-3, 0, 0, 0.5), new Double4(3, 0, 0, 0.5) }) {
                t.setGeometry(t.addNewVertex(), g);
            }
            Cell c = t.addNewCell();
            // Slot 0 stays empty, so the cell holds vertices 1, 2 and 3. Vertex 1 has the largest
            // radius, while 2 and 3 tie at 0.5 and the higher ID, 3, must win.
            for (int s = 1; s < 4; s++) {
                t.setVertex(c, s, t.vertices().get(s));
            }
            ComponentInfo info = new ComponentInfo();
            info.update(c);
            assertArrayEquals(new int[] { 1, 3 }, info.findBigBrothers());
        }
    }
}
