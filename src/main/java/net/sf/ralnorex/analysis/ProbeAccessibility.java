/*
 * Read-only view of what ProbeAccessibilityComputation produced: it maps each node id to its
 * accessibility node and derives a radius from that node.
 */
package net.sf.ralnorex.analysis;

import java.nio.IntBuffer;
import java.util.function.IntToDoubleFunction;

import net.sf.ralnorex.structure.SortedNodes;

public class ProbeAccessibility {
	private final SortedNodes sortedNodes;
	private final IntBuffer accNodes;
	
	protected ProbeAccessibility(SortedNodes sn, IntBuffer accNodes) {
		this.sortedNodes = sn;
		this.accNodes = accNodes;
	}
	
	public SortedNodes getSortedNodes() {
		return sortedNodes;
	}
	
	public int getAccessibilityNode(int node) {
		return accNodes.get(node);
	}
	
	public double getAccessibilityRadius(int node) {
		final SortedNodes sn = getSortedNodes();
		final int accNode = getAccessibilityNode(node);
		// The radius is the weight of the accessibility node when that node is a min node, and
		// positive infinity otherwise.
		return sn.isMinNode(accNode) ?  sn.getNodeWeight(accNode) : Double.POSITIVE_INFINITY;
	}

	public IntToDoubleFunction map() {
		return node -> getAccessibilityRadius(node);
	}
}
