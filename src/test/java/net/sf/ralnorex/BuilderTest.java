/*
 * Tests Builder in several ways: cells built from random balls are checked geometrically, and
 * results are compared across every discovery class and tracing strategy. The feasible-region
 * filter is probed just inside and outside its sphere, bad points must be rejected, and redundant
 * balls must be reported through events. Failure, interruption and per-build state are also
 * exercised. The helpers build into a fresh Triangulation each time and reduce cells to sorted
 * vertex-ID strings, so results compare independently of cell numbering. Two subclasses inject
 * faults: an output that ignores main-component assignments and a discovery that always throws.
 */
package net.sf.ralnorex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import net.sf.ralnorex.cell_discoveries.BruteForce;
import net.sf.ralnorex.cell_discoveries.FilteredParallelBruteForce;
import net.sf.ralnorex.cell_discoveries.ParallelBruteForce;
import net.sf.ralnorex.filtering.FeasibleRegionFilterFactory;
import net.sf.ralnorex.filtering.SpatialFilter;
import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.ComponentHandle;
import net.sf.ralnorex.structure.StructureTest;
import net.sf.ralnorex.structure.Triangulation;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.structure.VertexHandle;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble3;
import net.sf.ralnorex.util.AngularMinimizer;
import net.sf.ralnorex.util.EquidistanceAnalyzer;
import net.sf.ralnorex.util.Identification;
import net.sf.ralnorex.util.Vectors;

public class BuilderTest {

    /**
     * A fixed seed gives the same balls every run, with centres uniform in [0,10) on each axis and
     * radii in [0.5,1.5).
     */
    public static List<Double4> randomBalls(int n, long seed) {
        Random r = new Random(seed);
        List<Double4> balls = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            balls.add(new Double4(10 * r.nextDouble(), 10 * r.nextDouble(), 10 * r.nextDouble(), 0.5 + r.nextDouble()));
        }
        return balls;
    }

    static Triangulation build(Builder b, List<Double4> balls) throws Exception {
        return b.build(balls.iterator(), new Triangulation());
    }

    /** A broken output that drops every main component, which verification must catch. */
    static class NoMainComponents extends Triangulation {
        /**
         * The empty body means no vertex ever receives a main component, whatever the builder
         * passes.
         */
        @Override
        public void setMainCompnent(VertexHandle h, ComponentHandle main) {
        }
    }

    /** A discovery that fails while tracing neighbours. */
    public static class FailingDiscovery extends BruteForce {
        @Override
        public Cell computeNeighbor(Cell cell, int slot) {
            // This exception must surface from build unchanged, and
            // parallelTracingRethrowsDiscoveryFailure checks both its type and its message.
            throw new IllegalStateException("discovery failed");
        }
    }

    /**
     * Each cell becomes its four vertex identities in slot order, and the list is sorted, so two
     * triangulations match when they hold the same cells under any cell numbering.
     */
    static List<String> cellVertices(Triangulation t) {
        List<String> cells = new ArrayList<>();
        for (Cell c : t.cells()) {
            cells.add(Identification.identify(c.getVertex(0)) + " " + Identification.identify(c.getVertex(1)) + " "
                    + Identification.identify(c.getVertex(2)) + " " + Identification.identify(c.getVertex(3)));
        }
        cells.sort(null);
        return cells;
    }

    /**
     * Gives the gap from the cell centre to the ball's surface: centre distance minus ball radius.
     * For example, a centre at (0,0,0) and a ball at (3,0,0) of radius 1 give 2.
     */
    static double distance(Double4 cell, Double4 ball) {
        return Vectors.norm(Vectors.sub(new Double3(cell), new Double3(ball))) - ball.x3();
    }

    @Test
    void cellsAreEmptyBallsTouchingTheirFourBalls() throws Exception {
        Triangulation t = build(new Builder(), randomBalls(40, 4));
        StructureTest.assertLinksConsistent(t);
        int finite = 0;
        for (Cell c : t.cells()) {
            Double4 g = c.getGeometry();
            // Degenerate cells and cells of infinite radius have no finite empty sphere to test,
            // so they are skipped.
            if (c.isDegenerate() || Double.isInfinite(g.x3())) {
                continue;
            }
            finite++;
            for (int s = 0; s < 4; s++) {
                // Each of the cell's four balls must touch its sphere, meaning the gap equals the
                // cell radius within 1e-9.
                assertEquals(g.x3(), distance(g, c.getVertex(s).getGeometry()), 1e-9);
            }
            // Index 0 is left out; every other ball must keep at least the cell radius of gap, so
            // none cuts into the empty sphere.
            for (Vertex v : t.vertices().subList(1, t.vertices().size())) {
                assertTrue(distance(g, v.getGeometry()) > g.x3() - 1e-9);
            }
        }
        // Requiring more than 40 checked cells for 40 balls keeps the loop from passing vacuously.
        assertTrue(finite > 40);
    }

    @Test
    void discoveriesAndTracingStrategiesAgree() throws Exception {
        List<Double4> balls = randomBalls(40, 5);
        List<String> expected = cellVertices(build(new Builder(), balls));
        // The default Builder is the reference, and every discovery class with every strategy must
        // give identical cells; the message names the failing pair.
        for (Class<? extends CellDiscovery> d : Arrays.asList(BruteForce.class, ParallelBruteForce.class, FilteredParallelBruteForce.class)) {
            for (ComponentTracingStrategy s : ComponentTracingStrategy.values()) {
                assertEquals(expected, cellVertices(build(new Builder(d, s), balls)), d + " " + s);
            }
        }
    }

    /** The filter sphere of a bounded facet just encloses the facet's two extremal balls. */
    @Test
    void filterSphereEnclosesTheExtremalBallsTightly() throws Exception {
        Triangulation t = build(new Builder(), randomBalls(40, 4));
        int checked = 0;
        for (Cell c : t.cells()) {
            // Putting isDegenerate in the loop condition skips all four slots of a degenerate
            // cell.
            for (int slot = 0; slot < 4 && !c.isDegenerate(); slot++) {
                AngularMinimizer m = new AngularMinimizer();
                m.initialize(c, slot);
                // Facets with infinity vectors get no filter and are skipped.
                SpatialFilter f = m.hasInfinityVectors() ? null : new FeasibleRegionFilterFactory(1).createFilter(m);
                if (f == null) {
                    continue;
                }
                Double4[] e = new EquidistanceAnalyzer().findExtrema(m.getFacetVertex(0).getGeometry(),
                        m.getFacetVertex(1).getGeometry(), m.getFacetVertex(2).getGeometry()).toArray();
                Double3 c0 = new Double3(e[0]);
                // Both probes lie on the line through the two extrema, offset from e[0]'s centre
                // by its radius plus d along away. Only the inner one (d = -1e-3) may be filtered,
                // which shows the sphere is tight to within 1e-3.
                Double3 away = Vectors.normalize(Vectors.sub(c0, new Double3(e[1])));
                for (double d : new double[] { -1e-3, 1e-3 }) {
                    MutableDouble3 p = new MutableDouble3();
                    Vectors.madd(away, e[0].x3() + d, c0, p);
                    assertEquals(d < 0, f.testIntersection(new Double4(p.x0(), p.x1(), p.x2(), 0)) == SpatialFilter.Intersection.FILTER);
                }
                checked++;
            }
        }
        // Guards against every facet having been skipped.
        assertTrue(checked > 0);
    }

    @Test
    void rejectsInvalidPoints() {
        // The cases are a NaN coordinate, an infinite coordinate and a negative radius, each
        // placed after one valid ball.
        for (Double4 bad : new Double4[] { new Double4(Double.NaN, 0, 0, 1), new Double4(0, Double.POSITIVE_INFINITY, 0, 1), new Double4(0, 0, 0, -1) }) {
            assertThrows(IllegalArgumentException.class, () -> build(new Builder(), Arrays.asList(new Double4(5, 5, 5, 1), bad)));
        }
    }

    @Test
    void redundantBallsGetTheBiggerBallAsCauseAndAreReported() throws Exception {
        List<Double4> balls = randomBalls(40, 1);
        Double4 b0 = balls.get(0), b1 = balls.get(1);
        balls.add(new Double4(b0.x0(), b0.x1(), b0.x2(), b0.x3() / 2)); // vertex 41, cause 1
        balls.add(new Double4(b1.x0() + 0.1, b1.x1(), b1.x2(), 0.1));   // vertex 42, inside vertex 2
        Builder builder = new Builder();
        List<String> heard = new ArrayList<>();
        AtomicInteger created = new AtomicInteger();
        // Each event must name this builder as its source, and it is recorded as "redundant<cause"
        // for comparison with the built vertices.
        builder.getEventSource(RedundantVertexEvent.class).addListener(e -> {
            assertSame(builder, e.getSource());
            heard.add(e.getRedundantVertexID() + "<" + e.getCausingVertexID());
        });
        builder.getEventSource(VerticesCreatedEvent.class).addListener(e -> created.incrementAndGet());

        Triangulation t = build(builder, balls);

        List<String> expected = new ArrayList<>();
        for (Vertex v : t.vertices()) {
            if (v.getRedundancyCause() != null) {
                expected.add(v.getID() + "<" + v.getRedundancyCause().getID());
            }
        }
        heard.sort(null);
        expected.sort(null);
        // Sorting both lists ignores event order, so every redundant vertex must be reported
        // exactly as often as it appears in the result.
        assertEquals(expected, heard);
        assertTrue(heard.containsAll(Arrays.asList("41<1", "42<2")), heard::toString);
        // The two planted redundant vertices must end up without a main component.
        assertNull(t.vertices().get(41).getMainComponent());
        assertNull(t.vertices().get(42).getMainComponent());
        // Vertex creation is announced by a single event per build, not one per vertex.
        assertEquals(1, created.get());
    }

    @Test
    void redundantCountStartsAfreshOnEachBuild() throws Exception {
        Builder builder = new Builder();
        // Two redundant vertices make the four vertices without a main component acceptable here.
        List<Double4> same = Arrays.asList(new Double4(0, 0, 0, 1), new Double4(0, 0, 0, 0.5), new Double4(0, 0, 0, 0.2));
        // The first build has two redundant vertices among the three concentric balls. The second,
        // run on the same builder with three separate balls, has none, so its missing main
        // components must raise TopologyException. Passing it would mean the redundant count
        // carried over.
        builder.build(same.iterator(), new NoMainComponents());
        List<Double4> apart = Arrays.asList(new Double4(0, 0, 0, 1), new Double4(5, 0, 0, 1), new Double4(0, 5, 0, 1));
        assertThrows(TopologyException.class, () -> builder.build(apart.iterator(), new NoMainComponents()));
    }

    @Test
    void interruptStopsParallelBruteForceBuild() {
        Builder builder = new Builder(ParallelBruteForce.class, ComponentTracingStrategy.SEQUENTIAL);
        // The interrupt flag is set before building, so ParallelBruteForce must notice it and
        // throw InterruptedException.
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedException.class, () -> build(builder, randomBalls(12, 2)));
        } finally {
            // Thread.interrupted clears the flag whatever the outcome, so later tests on this
            // thread are not interrupted.
            Thread.interrupted();
        }
    }

    @Test
    void parallelTracingRethrowsDiscoveryFailure() {
        Builder builder = new Builder(FailingDiscovery.class, ComponentTracingStrategy.PARALLEL);
        // The work runs in another thread and fails after 10 s, which catches a hang where a
        // worker's failure leaves parallel tracing waiting; the caught exception is returned for
        // the message check.
        IllegalStateException ex = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(IllegalStateException.class, () -> build(builder, randomBalls(12, 3))));
        assertEquals("discovery failed", ex.getMessage());
    }
}
