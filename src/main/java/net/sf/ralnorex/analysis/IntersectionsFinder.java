/*
 * For boundary triangles, finds the other triangles whose probe-radius spheres around their
 * centres overlap. computeIntersections takes the largest probe radius of the non-empty
 * boundaries. It keeps only triangles whose centre lies within their boundary's radius of their
 * vertex plane, buckets them by centre in a hash grid of GridItem chains, and scans the 27 cells
 * around each one. Each triangle stores its neighbours with those of its own group first, plus
 * that group's count.
 */
package net.sf.ralnorex.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.sf.ralnorex.structure.Shortcuts;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.util.Vectors;

class IntersectionsFinder {
	private static final Function<BTriangle, Double3> COORD = t -> t.getCenter();
	private final TriangulationData td;

	public IntersectionsFinder(TriangulationData qt) {
		this.td = qt;
	}

	/**
	 * |nc|/|n| is the distance from the centre to the plane through the three vertex centres, and
	 * comparing squares avoids a square root; collinear vertices give n = 0 and pass.
	 */
	private boolean isCenterPlaneIntersected(BTriangle t, double probeR) {
		Double4 g0 = Shortcuts.vg(td, t.getGlobalVertex(0));
		Double4 g1 = Shortcuts.vg(td, t.getGlobalVertex(1));
		Double4 g2 = Shortcuts.vg(td, t.getGlobalVertex(2));
		final double ox = g0.x0(), oy = g0.x1(), oz = g0.x2();
		final Double3 n = Vectors.cross(
			new Double3(g1.x0() - ox, g1.x1() - oy, g1.x2() - oz), 
			new Double3(g2.x0() - ox, g2.x1() - oy, g2.x2() - oz)
		);
		final Double3 c = t.getCenter();
		final double nc = Vectors.dot(n,  new Double3(c.x0() - ox, c.x1() - oy, c.x2() - oz));
		final double n2r2 = Vectors.dot(n, n)*probeR*probeR; 
		return nc*nc <= n2r2;
	}
	
	/**
	 * The test is strict, so spheres that only touch do not count.
	 */
	private static boolean isSphereIntersection(BTriangle ta, BTriangle tb, double ra, double rb) {
		Double3 ca = ta.getCenter(), cb = tb.getCenter();
		double dr = ra + rb;
		double dx = ca.x0() - cb.x0();
		double dy = ca.x1() - cb.x1();
		double dz = ca.x2() - cb.x2();
		return dx*dx + dy*dy + dz*dz < dr*dr;
	}

	public <T> void computeIntersections(Collection<? extends T> regions, Function<T, Boundary> bm) {
		computeIntersections(()->regions.stream(), bm);
	}
	
	/**
	 * A supplier is used because the regions are streamed twice. When no boundary has triangles or
	 * the largest radius is not positive, nothing is computed and triangles keep their previous
	 * intersections.
	 */
	public <T> void computeIntersections(Supplier<Stream<? extends T>> regions, Function<T, Boundary> bm) {
		final double maxR = regions.get()
			.map(bm)
			.filter(b -> b != null && !b.getTriangles().isEmpty())
			.mapToDouble(b -> b.getProbeRadius())
			.max()
			.orElse(0);
		if (maxR > 0) {
			createIntersectionsForTriangles(trianglesForIntersection(regions.get(), bm), maxR);
		}
	}
	
	/**
	 * Each triangle is filtered with its own boundary's radius; sum() is the terminal operation
	 * that makes the stream run.
	 */
	private <T> List<BTriangle> trianglesForIntersection(Stream<? extends T> regions, Function<T, Boundary> bm) {
		final ArrayList<BTriangle> triangles = new ArrayList<>();
		regions.mapToInt(c -> {
			int cnt = 0;
			if (c != null) {
				Boundary b = bm.apply(c);
				if (b != null && !b.getTriangles().isEmpty()) {
					final double probeR = b.getProbeRadius();
					for (BTriangle t : b.getTriangles()) {
						if (isCenterPlaneIntersected(t, probeR)) {
							triangles.add(t);
						}					
					}
					cnt += b.getTriangles().size();
				}
			}
			return cnt;
		})
		.sum();
		triangles.trimToSize();
		return Collections.unmodifiableList(triangles);
	}
	
	private static void createIntersectionsForTriangles(List<BTriangle> triangles, double probeR) {
		// Cells are 2*probeR wide, the largest centre distance that still intersects. A partner's
		// scaled coordinates therefore differ by less than one, which puts it at most one cell
		// away on each axis.
		double scale = 0.5/probeR;
		Map<GridItem<BTriangle>, GridItem<BTriangle>> grid = putToGrid(triangles, COORD, scale);
		triangles.forEach(ta -> findIntersections(grid, ta, COORD, probeR, scale));
	}
	
	// items falling into the same grid cell are chained via their next link
	private static <T> Map<GridItem<T>, GridItem<T>> putToGrid(List<T> data, Function<T, Double3> coord, double scale) {
		Map<GridItem<T>, GridItem<T>> grid = new HashMap<>(data.size());
		for(T t : data) {
			GridItem<T> gc = GridItem.create(t, coord, scale);
			// put returns the previous head of an equal cell, and the new item links to it. The
			// map keeps the first key object but its value becomes the newest item, so get returns
			// the chain head.
			gc.setNext(grid.put(gc, gc));
		}
		return grid;
	}

	private static void findIntersections(
		Map<GridItem<BTriangle>, GridItem<BTriangle>> grid, BTriangle ta, 
		Function<BTriangle, Double3> coord, double probeR, double scale) {
		GridItem<BTriangle> c = GridItem.create(ta, coord, scale);
		final int myGroup = ta.getGroup();
		ArrayList<BTriangle> resultA = new ArrayList<>();
		ArrayList<BTriangle> resultB = new ArrayList<>();
		// search in the neighboring cells
		final int x0 = c.x() - 1, x1 = c.x() + 1, y0 = c.y() - 1, y1 = c.y() + 1, z0 = c.z() - 1, z1 = c.z() + 1;
		for(int ix = x0; ix <= x1; ix++) {
			for(int iy = y0; iy <= y1; iy++) {
				for(int iz = z0; iz <= z1; iz++) {
					// A payload-free key finds the cell by coordinates alone.
					for(GridItem<BTriangle> item = grid.get(new GridItem<BTriangle>(ix, iy, iz)); item != null; item = item.getNext()) {
						BTriangle tx = item.data();
						// The identity check skips the triangle itself; both radii are the single
						// largest probe radius.
						if (tx != ta && isSphereIntersection(tx, ta, probeR, probeR)) {
							int txGroup = tx.getGroup();
							(txGroup == myGroup ? resultA : resultB).add(tx);
						}
					}
				}
			}
		}
		// Same-group neighbours come first and the rest follow; nSelf marks where the split lies.
		final int nSelf = resultA.size();
		resultA.ensureCapacity(nSelf + resultB.size());
		resultA.addAll(resultB);
		resultA.trimToSize();
		ta.setIntersections(Collections.unmodifiableList(resultA));
		ta.setSelfIntersectionsSize(nSelf);
	}
}
