package net.sf.ralnorex.cell_discoveries;

import java.util.Collection;

import net.sf.ralnorex.filtering.FeasibleRegionFilterFactory;
import net.sf.ralnorex.filtering.SpatialFilter;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.util.AngularMinimizer;

/**
 * The {@code FilteredParallelBruteForce} algorithm is a {@link
 * ParallelBruteForce} with an automatically initialized spatial vertex-filter.
 * Finite vertices rejected by the filter are not checked during
 * {@code #computeNeighbor(Cell, int)} calls.
 * 
 * @see FeasibleRegionFilterFactory#computeOffset(Collection) The offset
 *      heuristics used for filtering.
 */
public class FilteredParallelBruteForce extends ParallelBruteForce {
	
	/**
	 * Slot and ID of the infinite vertex.
	 */
	private static final int INFINITE_VERTEX_ID = 0;
	
	private double mOffset;
	
	
	@Override
	public void initialize(Collection<? extends Vertex> vertices) {
		super.initialize(vertices);
		// Computed once per initialize from the full vertex set.
		mOffset = FeasibleRegionFilterFactory.computeOffset(vertices);
	}
	
	
	@Override
	Vertex findCandidateVertex(AngularMinimizer m, int iStart, int iStep) {
		
		// A new factory per call, so concurrent workers never share one.
		final FeasibleRegionFilterFactory factory = new FeasibleRegionFilterFactory(mOffset);
		
		final Vertex[] vertexArray = getVertices();
		SpatialFilter sf = factory.createFilter(m);
		if (sf == null) {  // No filter
			return super.findCandidateVertex(m, iStart, iStep);
		}
		Vertex result = null;
		
		// Workers not starting at index 0 also check the vertex at index 0.
		if (iStart > 0 && iStart < vertexArray.length) {
			final Vertex v = vertexArray[INFINITE_VERTEX_ID];
			if (m.update(v)) {
				result = v;
			}
		}
		
		for (int i = iStart; i < vertexArray.length; i += iStep) {
			final Vertex v = vertexArray[i];
			if (v == null) {
				continue;
			}
			// Worker 0 reaches slot 0 inside this loop.
			if (v.getID() == INFINITE_VERTEX_ID) {
				// The INF-vertex has to be considered, but isn't subject to the filter.
				if (m.update(v)) {
					result = v;
				}
				continue;
			}
			final SpatialFilter.Intersection code = sf.testIntersection(v.getGeometry());
			// A vertex is offered only if the filter does not reject it. Each improvement tightens
			// the filter for the rest of the scan.
			if ((code != SpatialFilter.Intersection.NONE) && m.update(v)) {
				result = v;
				sf = factory.improveFilter(sf, m);
			}
		}
		return result;
	}
}
