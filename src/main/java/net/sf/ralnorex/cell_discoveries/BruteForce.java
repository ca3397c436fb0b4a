package net.sf.ralnorex.cell_discoveries;

import java.util.Collection;
import java.util.EventObject;

import net.sf.ralnorex.CellDiscovery;
import net.sf.ralnorex.RedundantVertexEvent;
import net.sf.ralnorex.events.DefaultEventSource;
import net.sf.ralnorex.events.EventSource;
import net.sf.ralnorex.events.EventSupport;
import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.Factory;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble4;
import net.sf.ralnorex.util.AngularMinimizer;
import net.sf.ralnorex.util.EquidistanceAnalyzer;
import net.sf.ralnorex.util.Vectors;

/**
 * The {@code BruteForce} algorithm checks all available vertices to find
 * the bounding vertices of a {@link Cell} ({@link #computeIncidentCell}) or
 * the neighbor of a {@link Cell} ({@link #computeNeighbor}).
 * <p>
 * The {@code BruteForce} algorithm does not depend on any other data than the
 * geometry information stored in the given vertices.
 * <p>
 * A {@link #disable disabled} vertex keeps its ID but is omitted from the
 * remaining diagram construction, see {@link #isDisabled}.
 * <p>
 * {@code BruteForce} reports vertex <em>redundancy</em> by issuing
 * {@link RedundantVertexEvent}s.
 * <p>
 * This class is <em>not</em> thread-safe. Use {@code #createSharedInstance} to
 * create a new worker instance for every thread you want to use.
 */
public class BruteForce implements CellDiscovery, EventSupport {
	
	/**
	 * Slot 0 is reserved for the infinite vertex and finite vertices start at slot 1. -1 marks "no
	 * vertex" and maps to null in getVertex.
	 */
	private static final int FIN_VERTICES_BEGIN = 1, INFINITE_VERTEX_ID = 0, INVALID_ID = -1;
	
	/**
	 * Geometry used for the infinite vertex in the four-point search: no position (NaN) and
	 * infinite weight.
	 */
	private static final Double4 INF_WPOINT =
		new Double4(Double.NaN, Double.NaN, Double.NaN, Double.POSITIVE_INFINITY);
	
	private final EquidistanceAnalyzer mEA = new EquidistanceAnalyzer();
	
	private final EquidistanceAnalyzer.Extrema mResult = new EquidistanceAnalyzer.Extrema();
	
	private AngularMinimizer mMinimizer;
	
	private Vertex[] mVertexArray = null;
	
	private EventSource<RedundantVertexEvent> mSource = DefaultEventSource.create();
	
	
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * <em>Note:</em> {@code initialize} limits the number of vertices to
	 * {@link Integer#MAX_VALUE}<code>-1</code>.
	 * 
	 * @throws IllegalArgumentException If the vertex with ID 0 is not the
	 *                                  infinite vertex.
	 */
	@Override
	public void initialize(Collection<? extends Vertex> vertices) {
		
		// Starting at -1 makes the array length maxId + 1. That addition must not overflow, hence
		// the Integer.MAX_VALUE-1 limit.
		int maxId = INVALID_ID;
		for (Vertex v : vertices) {
			int id = v.getID();
			maxId = id > maxId ? id : maxId;
		}

		// Create array representation of vertices (significance = ID)
		mVertexArray = new Vertex[maxId + 1];
		// Slots are indexed by ID. IDs with no vertex stay null and so count as disabled. A
		// duplicate ID keeps the later vertex.
		for (Vertex v : vertices) {
			mVertexArray[v.getID()] = v;
		}
		
		// Slot 0 must hold a vertex whose weight (fourth component) is infinite.
		double infVertexWeight = maxId >= 0 && mVertexArray[INFINITE_VERTEX_ID] != null ? weight(getVertexGeometry(INFINITE_VERTEX_ID)) : 0;
		if (!Double.isInfinite(infVertexWeight)) {
			throw new IllegalArgumentException("Missing the infinite vertex.");
		}
		
		mMinimizer = new AngularMinimizer();
	}
	
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * The bounding vertices of the returned cell are ordered by ID. If the
	 * search ends at the infinite vertex or at a redundant vertex, the
	 * remaining bounding vertices are <code>null</code>.
	 * 
	 * @throws IllegalArgumentException If the specified vertex is the infinite
	 *                                  <em>vertex</em>.
	 */
	@Override
	public Cell computeIncidentCell(Vertex vertex) {
		
		final int vertexId = vertex.getID();
		if (vertexId == INFINITE_VERTEX_ID) {
			throw new IllegalArgumentException("Cannot search from the infinite vertex.");
		}
		
		// Find closest vertex, could be INFINITE_VERTEX_ID
		int id0 = vertexId;
		// Returns 0 if nothing finite is closer, or -1 if the start vertex itself is redundant.
		int id1 = findVertex(id0);
		final int oldId1 = id1;
		
		// Swap so id0 <= id1. A result of 0 or -1 ends up in id0.
		if (id1 < id0) {
			id1 = id0;
			id0 = oldId1;
		}
		assert id0 <= id1;
		
		// Unused leading slots are -1 and become null bounding vertices.
		if (oldId1 == INFINITE_VERTEX_ID || oldId1 == INVALID_ID) {
			return createDummy(INVALID_ID, INVALID_ID, id0, id1, null);  // Leaf or borderline case.
		}
		
		// Precondition: [id0, id1] bounds d(0) cell's edge, id0 < id1
		int id2 = findVertex(id0, id1);
		final int oldId2 = id2;
		
		// Insert id2 into ascending order.
		if (id2 < id0) {
			id2 = id1;
			id1 = id0;
			id0 = oldId2;
		} else if (id2 < id1) {
			id2 = id1;
			id1 = oldId2;
		}
		assert id0 <= id1 && id1 <= id2;
		
		if (oldId2 == INFINITE_VERTEX_ID) {  // Bounded by the infinite vertex.
			return createDummy(INVALID_ID, id0, id1, id2, null);  // Leaf or borderline case.
		}
		
		// Precondition: [id0, id1, id2] bounds d(1) cell's node, id0 < id1 < id2
		MutableDouble4 cellPosition = new MutableDouble4();
		// cellPosition receives the extremum of the chosen vertex.
		int id3 = findVertex(id0, id1, id2, cellPosition);
		final int oldId3 = id3;
		// -1 means no extremum was found, even for the infinite vertex. The -1 then sorts into id0
		// and gives a null first vertex.
		if (id3 == INVALID_ID) {
			cellPosition = null;
		}
		
		// Insert id3 into ascending order.
		if (id3 < id1) {
			id3 = id2;
			id2 = id1;
			if (oldId3 < id0) {
				id1 = id0;
				id0 = oldId3;
			} else {
				id1 = oldId3;
			}
		} else if (id3 < id2) {
			id3 = id2;
			id2 = oldId3;
		}
		assert id0 <= id1 && id1 <= id2 && id2 <= id3;
		
		return createDummy(id0, id1, id2, id3, cellPosition);
	}
	
	
	@Override
	public Cell computeNeighbor(Cell cell, int edge) {
		// This shared minimizer makes the method unusable from several threads on one instance.
		// createSharedInstance gives each copy its own.
		AngularMinimizer m = mMinimizer;  // Use cached instance.
		m.initialize(cell, edge);
		// The scan includes slot 0, the infinite vertex. Disabled slots are null and skipped.
		for (Vertex v : mVertexArray) {
			if (v != null) {
				m.update(v);
			}
		}
		return m.getResult();
	}
	
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Disabling the infinite vertex can result in some <em>unpredictable and
	 * wrong</em> results!
	 */
	@Override
	public void disable(Vertex vertex) {
		// Instances from createSharedInstance hold the same array, so the vertex is disabled for
		// them too.
		this.mVertexArray[vertex.getID()] = null;
	}
	
	
	@Override
	public boolean isDisabled(Vertex vertex) {
		return mVertexArray[vertex.getID()] == null;
	}
	
	
	
	/**
	 * Retrieves all currently managed {@link Vertex}es. Disabled vertices are
	 * replaced by <code>null</code> preserving {@link Vertex#getID vertex-IDs}.
	 * 
	 * @return An array representation of the currently managed vertices with
	 *         array-slot–position equal to vertex-IDs.
	 * 
	 * @see #disable
	 */
	protected Vertex[] getVertices() {
		// Returns the live array, not a copy.
		return mVertexArray;
	}
	
	
	
	/**
	 * Distance is the spatial gap minus both weights. Example: centers 10 apart with weights 1 and
	 * 2 give d = 7. d <= -2*w(i) means the gap is at most w(id0) - w(i). Example: gap 1, w(i) = 1,
	 * w(id0) = 3 gives d = -3 <= -2, so i is reported redundant and skipped.
	 */
	private int findVertex(int id0) {
		assert id0 != INFINITE_VERTEX_ID;
		
		//  Find closest vertex, could be INFINITE_VERTEX_ID
		final Double4 g0 = getVertexGeometry(id0);
		int min_i = INFINITE_VERTEX_ID;
		double min_d = Double.POSITIVE_INFINITY;
		MutableDouble4 g_g0 = new MutableDouble4();
		for (int i = FIN_VERTICES_BEGIN; i < mVertexArray.length; i++) {
			if (i == id0 || mVertexArray[i] == null) {
				continue;
			}
			final Double4 g = getVertexGeometry(i);
			Vectors.sub(g, g0, g_g0);
			// Zero the weight so the norm covers only the spatial coordinates.
			g_g0.x3(0);  // Ignore the weight component
			double d = Vectors.norm(g_g0) - weight(g) - weight(g0);
			if (d <= -2d * weight(g)) {
				mSource.notifyListeners(new RedundantVertexEvent(this, i, id0));
			} else if (d <= -2d * weight(g0)) {
				mSource.notifyListeners(new RedundantVertexEvent(this, id0, i));
				// Stop at once; the caller then returns a cell without a position.
				return INVALID_ID;  // The start vertex itself is redundant.
			} else {
				// With <=, a tie goes to the higher ID.
				if (d <= min_d) {
					min_d = d;
					min_i = i;
				}
			}
		}
		return min_i;  // Falls back to the infinite vertex if nothing closer was found
	}
	
	
	/**
	 * Picks the candidate whose equidistance extrema have the smallest weight component. Returns 0
	 * if no candidate yields an extremum.
	 */
	private int findVertex(int id0, int id1) {
		// Find vertex closest to equidistance between 2
		assert id0 < id1 && id0 != INFINITE_VERTEX_ID && id1 != INFINITE_VERTEX_ID;
		final Double4 g0 = getVertexGeometry(id0);
		final Double4 g1 = getVertexGeometry(id1);
		int min_i = INFINITE_VERTEX_ID;
		double min_d = Double.POSITIVE_INFINITY;
		for (int i = FIN_VERTICES_BEGIN; i < mVertexArray.length; i++) {
			if (i == id0 || i == id1 || mVertexArray[i] == null) {
				continue;
			}
			final Double4 gi = getVertexGeometry(i);
			
			// Order the points by vertex ID
			final Double4 p0, p1, p2;
			// The analyzer always receives the points in ascending ID order, matching the cell's
			// vertex order.
			if (i < id0) {
				p0 = gi;
				p1 = g0;  // id0
				p2 = g1;  // id1
			} else if (i < id1) {
				p0 = g0;   // id0
				p1 = gi;
				p2 = g1;  // id1
			} else {
				p0 = g0;   // id0
				p1 = g1;  // id1
				p2 = gi;
			}
			// mResult is reused across calls and overwritten on each iteration.
			for (final Double4 ex : mEA.findExtrema(p0, p1, p2, mResult).toArray()) {
				if (weight(ex) <= min_d) {
					min_d = weight(ex);
					min_i = i;
				}
			}
		}
		return min_i;
	}
	
	
	private int findVertex(int id0, int id1, int id2, MutableDouble4 outCellGeometry) {
		// Find vertex closest to equidistance between 3
		assert id0 < id1 && id1 < id2 && id0 != INFINITE_VERTEX_ID
				&& id1 != INFINITE_VERTEX_ID && id2 != INFINITE_VERTEX_ID;
		final Double4 g0 = getVertexGeometry(id0);
		final Double4 g1 = getVertexGeometry(id1);
		final Double4 g2 = getVertexGeometry(id2);
		// Starts at -1, not 0, so the infinite-vertex attempt below runs only when no finite
		// vertex qualified.
		int min_i = INVALID_ID;
		double min_d = Double.POSITIVE_INFINITY;
		for (int i = FIN_VERTICES_BEGIN; i < mVertexArray.length; i++) {
			if (i == id0 || i == id1 || i == id2 || mVertexArray[i] == null) {
				continue;
			}
			final Double4 gi = getVertexGeometry(i);

			// Order the points by vertex ID
			final Double4 p0, p1, p2, p3;
			if (i < id1) {
				if (i < id0) {
					p0 = gi;   // new
					p1 = g0;  // id0
					p2 = g1;  // id1
					p3 = g2;  // id2
				} else {
					p0 = g0;  // id0
					p1 = gi;
					p2 = g1;  // id1
					p3 = g2;  // id2
				}
			} else if (i < id2) {
				p0 = g0;  // id0
				p1 = g1;  // id1
				p2 = gi;
				p3 = g2;  // id2
			} else {
				p0 = g0;  // id0
				p1 = g1;  // id1
				p2 = g2;  // id2
				p3 = gi;
			}
			for (final Double4 ex : mEA.findExtrema(p0, p1, p2, p3, mResult).toArray()) {
				if (weight(ex) <= min_d) {
					min_d = weight(ex);
					min_i = i;
					// outCellGeometry always holds the extremum of the current best candidate.
					outCellGeometry.set(ex);
				}
			}
		}
		// Only the first extremum is taken. With none, outCellGeometry keeps its prior content and
		// -1 is returned.
		if (min_i == INVALID_ID) {
			// No finite vertex found: try the infinite vertex, using the first extremum only
			for (final Double4 ex : mEA.findExtrema(INF_WPOINT, g0, g1, g2, mResult).toArray()) {
				outCellGeometry.set(ex);
				return INFINITE_VERTEX_ID;
			}
		}
		return min_i;
	}
	
	
	private Double4 getVertexGeometry(int vertexIndex) {
		return getVertex(vertexIndex).getGeometry();
	}
	
	
	private Vertex getVertex(int vertexIndex) {
		return vertexIndex != INVALID_ID ? mVertexArray[vertexIndex] : null;
	}
	
	
	private Cell createDummy(int id0, int id1, int id2, int id3, Double4 cellGeometry) {
		return Factory.DEFAULT.createCell(cellGeometry,
				getVertex(id0), getVertex(id1), getVertex(id2), getVertex(id3));
	}
	
	
	private static double weight(Double4 p) {
		return p.x3();
	}
	
	
	/**
	 * Creates an identical instance that operates on shared resources while
	 * having separate resources for localization and modifications, performing
	 * stateful tasks and raising events.
	 * 
	 * <b>Warning:</b> All events still get dispatched to the original object's
	 * registered listeners!
	 * 
	 * @return An identical independent worker instance for yet another thread.
	 */
	@Override
	public BruteForce createSharedInstance() throws Exception {
		// Needs an accessible no-arg constructor. The copy gets its own analyzer and result
		// buffers but shares the event source and the vertex array.
		BruteForce s = this.getClass().newInstance();
		s.mSource = this.mSource;
		s.mMinimizer = new AngularMinimizer(this.mMinimizer);
		s.mVertexArray = this.mVertexArray;
		return s;
	}


	@SuppressWarnings("unchecked")
	@Override
	public <E extends EventObject> EventSource<E> getEventSource(Class<E> eventClass) {
		// Only RedundantVertexEvent has a source; any other class gets null.
		return (EventSource<E>) (
				RedundantVertexEvent.class.equals(eventClass) ? mSource : null);
	}
}
