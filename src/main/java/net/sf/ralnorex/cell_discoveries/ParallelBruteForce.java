package net.sf.ralnorex.cell_discoveries;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.util.AngularMinimizer;

/**
 * The {@code ParallelBruteForce} algorithm searches the neighbor of a cell by
 * splitting {@link BruteForce}'s vertex scan of {@link #computeNeighbor}
 * among parallel workers.
 * 
 */
public class ParallelBruteForce extends BruteForce {
	
	/**
	 * Slot and ID of the infinite vertex.
	 */
	private static final int INFINITE_VERTEX_ID = 0;
	
	
	// Scans every step-th vertex beginning at start with its own minimizer copy.
	private class Worker implements Callable<Vertex> {
		
		final int mStart, mStep;
		final AngularMinimizer mMinimizer;

		Worker(int start, int step, AngularMinimizer m) {
			if (start < 0 || step < 1) {
				throw new IllegalArgumentException("Start must be at least zero, step at least one.");
			}
			this.mStart = start;
			this.mStep = step;
			this.mMinimizer = new AngularMinimizer(m);
		}

		@Override
		public Vertex call() throws Exception {
			return findCandidateVertex(mMinimizer, mStart, mStep);
		}
	}
	
	private final int mNumWorkers;
	
	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
	
	
	
	/**
	 * Constructs a {@code ParallelBruteForce} instance using one parallel
	 * worker per available processor.
	 */
	public ParallelBruteForce() {
		this(Runtime.getRuntime().availableProcessors());
	}
	
	
	private ParallelBruteForce(int numWorkers) {
		if (numWorkers < 1) {
			throw new IllegalArgumentException("Specify at least one worker.");
		}
		this.mNumWorkers = numWorkers;
	}
	
	
	@Override
	public Cell computeNeighbor(Cell cell, int edge) {

		int numItems = getVertices().length;
		// No more workers than slots. An empty vertex array gives 0 and throws.
		int numWorkers = Math.min(getWorkersCount(), numItems);
		if (numWorkers == 0) {
			throw new IllegalStateException("No workers.");
		}
		try {
			// Capacity is numWorkers - 1 because worker 0 runs on the calling thread.
			List<Future<Vertex>> results = new ArrayList<Future<Vertex>>(numWorkers - 1);
			
			// Create new minimizer for result retrieval.
			// Each worker gets its own copy of it.
			AngularMinimizer m = new AngularMinimizer();
			m.initialize(cell, edge);
			for (int i = 1; i < numWorkers; i++) {
				results.add(mThreadPool.submit(new Worker(i, numWorkers, m)));
			}
			
			Vertex v = new Worker(0, numWorkers, m).call();
			if (v != null) {
				m.update(v);
			}

			for (Future<Vertex> f : results) {
				// Blocks until the worker finishes. A worker's exception surfaces here as an
				// ExecutionException.
				v = f.get();
				if (v != null) {
					m.update(v);
				}
			}
			return m.getResult();
		} catch (Exception ex) {
			System.err.println(
					"DEBUG: Parallel diagram construction: "
					+ ex.getMessage());
			ex.printStackTrace(System.err);
			if (ex instanceof InterruptedException) {
				// Future.get cleared the interrupt status; restore it so the caller still stops.
				Thread.currentThread().interrupt();
			}
			// Any failure falls back to the sequential scan with the cached minimizer.
			return super.computeNeighbor(cell, edge);
		}
	}
	
	
	/**
	 * Retrieves the number of parallel workers for this construction worker.
	 * 
	 * @return The number of workers this instance is configured to use.
	 */
	public int getWorkersCount() {
		return mNumWorkers;
	}
	
	
	Vertex findCandidateVertex(AngularMinimizer m, int iStart, int iStep) {
		
		final Vertex[] vertexArray = getVertices();
		Vertex result = null;
		
		// Slot 0 is on worker 0's stride only, so the other workers check it here. The bounds test
		// skips this for an empty array.
		if (iStart > 0 && iStart < vertexArray.length) {
			final Vertex v = vertexArray[INFINITE_VERTEX_ID];
			if (m.update(v)) {
				result = v;
			}
		}
		
		for (int i = iStart; i < vertexArray.length; i += iStep) {
			final Vertex v = vertexArray[i];
			if (v != null && m.update(v)) {
				result = v;
			}
		}
		return result;
	}


	@Override
	public ParallelBruteForce createSharedInstance() {
		throw new UnsupportedOperationException("Not supported.");
	}
}
