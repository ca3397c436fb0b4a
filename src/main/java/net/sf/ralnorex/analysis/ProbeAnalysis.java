/*
 * Bundles the computations run over one triangulation: sorted nodes, probe accessibility, probe
 * regions and boundaries. Each helper is created lazily on first use with double-checked locking
 * on this instance. Each getter reads its volatile field once and enters the lock only when it is
 * null. It then checks again before building, so one instance of each helper is stored. The
 * regions helper is built from the sorted nodes, so asking for it may first build those. The
 * boundary helper uses the raw triangulation data, and the parallel flag fixed at construction is
 * passed to the node factory and both constructors.
 */
package net.sf.ralnorex.analysis;

import java.nio.IntBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sf.ralnorex.structure.NodesFactory;
import net.sf.ralnorex.structure.SortedNodes;
import net.sf.ralnorex.structure.TriangulationData;

public class ProbeAnalysis {
	
	private final TriangulationData td; // input data
	/**
	 * Already set by the SortedNodes constructors; otherwise filled in by the first getSortedNodes
	 * call.
	 */
	private volatile SortedNodes sn;
	private volatile ProbeAccessibilityComputation pac;
	private volatile ProbeRegionsComputation prc;
	private volatile BoundaryComputation bc;
	private final boolean parallel;
	
	public ProbeAnalysis(TriangulationData td) {
		this(td, false);
	}

	public ProbeAnalysis(TriangulationData td, boolean parallel) {
		this.td = td;
		this.parallel = parallel;
	}
	
	public ProbeAnalysis(SortedNodes sn) {
		this(sn, false);
	}
	
	public ProbeAnalysis(SortedNodes sn, boolean parallel) {
		// The triangulation is taken from the given nodes so the two stay consistent; because the
		// nodes are then cached, the node factory is never called for this instance.
		this(sn.getTriangulationData(), parallel);
		this.sn = sn;
	}
	
	/**
	 * Returns this so it can be chained; afterwards every helper field is non-null, so later
	 * compute calls return on the unlocked fast path.
	 */
	public ProbeAnalysis prepare() {
		// eagerly creates all lazily initialised components
		getTriangulationData();
		getSortedNodes();
		getProbeAccessibilityComputation();
		getProbeRegionsComputation();
		getBoundaryComputation();
		return this;
	}
	
	public boolean isParallel() {
		return parallel;
	}
	
	public TriangulationData getTriangulationData() {
		return td;
	}
	
	public SortedNodes getSortedNodes() {
		// Copying the volatile field into a local means it is read only once when already
		// initialised.
		SortedNodes x = sn;
		if (x != null) return x;
		synchronized (this) {
			// Second check under the lock: another thread may have stored a value between the
			// unlocked read and acquiring the monitor, and that value must be reused rather than
			// replaced.
			if (sn != null) {
				x = sn;
			}
			else {
				x = NodesFactory.getDefault( isParallel() ).createSortedNodes( getTriangulationData() );
				sn = x;
			}
		}
		return x;
	}
	
	private ProbeAccessibilityComputation getProbeAccessibilityComputation() {
		ProbeAccessibilityComputation x = pac;
		if (x != null) return x;
		synchronized (this ) {
			if (pac != null) {
				x = pac;
			}
			else {
				x = ProbeAccessibilityComputation.getDefault();
				pac = x;
			}
		}
		return x;
	}
	
	private ProbeRegionsComputation getProbeRegionsComputation() {
		ProbeRegionsComputation x = prc;
		if (x != null) return x;
		synchronized (this) {
			if (prc != null) {
				x = prc;
			}
			else {
				// getSortedNodes is called while this monitor is held; Java monitors are
				// reentrant, so the nested synchronized block does not deadlock.
				x = new ProbeRegionsComputation( getSortedNodes(), isParallel() );
				prc = x;
			}
		}
		return x;
	}
	
	private BoundaryComputation getBoundaryComputation() {
		BoundaryComputation x = bc;
		if (x != null) return x;
		synchronized (this) {
			if (bc != null) {
				x = bc;
			}
			else {
				x = new BoundaryComputation( getTriangulationData(), isParallel() );
				bc = x;
			}
		}
		return x;
	}
	
	public ProbeAccessibility computeProbeAccessibility() {
		return getProbeAccessibilityComputation().computeProbeAccessibility( getSortedNodes() );
	}
	
	public ProbeRegions computeProbeRegions( double probeRadius ) {
		return getProbeRegionsComputation().computeProbeRegions(probeRadius);
	}
	
	public List<Boundary> computeBoundaries( ProbeRegions regions, double probeRadius ) {
		// Turns each region index from 0 to count-1 into its element map, in order, and delegates;
		// an empty ProbeRegions passes an empty list.
		return computeBoundaries( 
				IntStream.range(0, regions.count()).mapToObj( i -> regions.getElements(i) ).collect( Collectors.toList() ), 
				probeRadius );
	}
	
	public List<Boundary> computeBoundaries( Collection<? extends Map<ProbeRegions.ElementType, IntBuffer>> regions, double probeRadius ) {
		return getBoundaryComputation().computeBoundaries(regions, probeRadius);
	}
	
}
