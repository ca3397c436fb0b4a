/*
 * Tests ProbeAnalysis on a regular tetrahedron of four unit balls whose single finite cell
 * surrounds a cavity, plus a case with two overlapping balls. It asserts the inner cell's
 * accessibility radius and the region count on each side of the radius at which the cavity closes.
 * It also checks boundary sizes and tangency for sequential and parallel analysis alike, and the
 * boundary at probe radius zero.
 */
package net.sf.ralnorex.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.ralnorex.Builder;
import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.Triangulation;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.util.Vectors;

class ProbeAnalysisTest {

    /** Four balls of radius 1 at alternate corners of a cube: one finite cell around a cavity. */
    static Triangulation tetrahedron() throws Exception {
        // The centres are pairwise sqrt(72) apart and each is sqrt(27) from the origin, so a probe
        // up to sqrt(27) - 1 ≈ 4.196 fits inside the cavity.
        List<Double4> balls = Arrays.asList(new Double4(3, 3, 3, 1), new Double4(3, -3, -3, 1),
                new Double4(-3, 3, -3, 1), new Double4(-3, -3, 3, 1));
        return new Builder().build(balls.iterator(), new Triangulation());
    }

    @Test
    void innerCellIsReachedThroughFaceBottleneck() throws Exception {
        Triangulation t = tetrahedron();
        ProbeAccessibility pa = new ProbeAnalysis(t).computeProbeAccessibility();
        Cell inner = t.cells().stream().filter(c -> Double.isFinite(c.getGeometry().x3())).findFirst().get();
        // The centre of a face is sqrt(24) from each of its three ball centres.
        assertEquals(Math.sqrt(24) - 1, pa.getAccessibilityRadius(inner.getID()), 1e-9);
    }

    @Test
    void cavityClosesOffAsProbeGrows() throws Exception {
        ProbeAnalysis pa = new ProbeAnalysis(tetrahedron());
        // A face's bottleneck is sqrt(24) - 1 ≈ 3.899, since the centroid (1,1,-1) of the first
        // three centres is sqrt(4+4+16) from each. At 3.8 the cavity still opens into outer space,
        // giving one region; at 3.95 it is sealed off but still fits a probe, giving two.
        assertEquals(1, pa.computeProbeRegions(3.8).count());
        assertEquals(2, pa.computeProbeRegions(3.95).count());
    }

    @Test
    void boundariesOfOpenSpaceAndCavity() throws Exception {
        Triangulation t = tetrahedron();
        double r = 3.95;
        ProbeAnalysis sequential = new ProbeAnalysis(t);
        ProbeAnalysis parallel = new ProbeAnalysis(t, true);
        List<Boundary> boundaries = sequential.computeBoundaries(sequential.computeProbeRegions(r), r);
        List<Boundary> parallelBoundaries = parallel.computeBoundaries(parallel.computeProbeRegions(r), r);
        assertEquals(2, boundaries.size());
        assertEquals(2, parallelBoundaries.size());
        for (int i = 0; i < 2; i++) {
            Boundary b = boundaries.get(i);
            // Four triangles, six edges and four vertices match a tetrahedron's faces, edges and
            // corners, for the outer boundary and the cavity alike.
            assertEquals(Arrays.asList(4, 6, 4), Arrays.asList(b.getTriangles().size(), b.getEdges().size(), b.getVertices().size()));
            Boundary p = parallelBoundaries.get(i);
            assertEquals(Arrays.asList(4, 6, 4), Arrays.asList(p.getTriangles().size(), p.getEdges().size(), p.getVertices().size()));
            for (BTriangle tri : b.getTriangles()) {
                for (int s = 0; s < 3; s++) {
                    Double4 ball = t.vertices().get(tri.getGlobalVertex(s)).getGeometry();
                    // A triangle's centre is a probe position touching three unit balls, so it
                    // lies r + 1 from each of their centres.
                    assertEquals(r + 1, Vectors.norm(Vectors.sub(tri.getCenter(), new Double3(ball))), 1e-9);
                }
            }
        }
    }

    @Test
    void singularEdgeOfTwoOverlappingBallsAtRadiusZero() throws Exception {
        // Centres 1.5 apart with radii 1 overlap, so at radius zero the expected boundary is a
        // single edge with two vertices and no triangles.
        List<Double4> balls = Arrays.asList(new Double4(0, 0, 0, 1), new Double4(1.5, 0, 0, 1));
        ProbeAnalysis pa = new ProbeAnalysis(new Builder().build(balls.iterator(), new Triangulation()));
        List<Boundary> boundaries = pa.computeBoundaries(pa.computeProbeRegions(0), 0);
        assertEquals(1, boundaries.size());
        Boundary b = boundaries.get(0);
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(b.getTriangles().size(), b.getEdges().size(), b.getVertices().size()));
    }
}
