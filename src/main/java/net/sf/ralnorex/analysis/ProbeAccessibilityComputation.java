/*
 * Sweeps SortedNodes in sorted order, uniting each node with earlier neighbours in a UnionFind
 * over sorted indices. At the same time it splices node ids into circular linked lists held in
 * next. When a min node links another group to the exterior group, every node on that group's list
 * gets the min node as its accessibility node, and unlabelled nodes keep -1. The labels are
 * returned as a read-only buffer inside ProbeAccessibility.
 */
package net.sf.ralnorex.analysis;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.stream.IntStream;

import net.sf.ralnorex.structure.SortedNodes;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.util.UnionFind;

class ProbeAccessibilityComputation {
	/**
	 * A stateless shared instance; the protected constructor allows subclasses.
	 */
	private static final ProbeAccessibilityComputation DEFAULT = new ProbeAccessibilityComputation ();
	protected ProbeAccessibilityComputation () { }
	public static ProbeAccessibilityComputation getDefault() {
		return DEFAULT;
	}

	public ProbeAccessibility computeProbeAccessibility(SortedNodes sn) {
		final TriangulationData td = sn.getTriangulationData();
		final int n = sn.countNodes();
		final int start = td.countInfiniteCells();

		UnionFind g = new UnionFind(n);
		final int[] accNodes;
		Arrays.fill(accNodes = new int[n], -1);
		
		final int[] next;
		// Each node starts as a one-element circular list.
		Arrays.setAll(next = new int[n], i -> i);
		
		// Sorted positions 0 to start-1 are treated as the infinite cells and form the exterior
		// group containing index 0.
		IntStream.range(0, start).forEach(i -> g.union(i, 0));
		
		if (start >= 2) {
			int prevNode = sn.getSortedNode(0);
			for (int i = 1; i < start; i++) {
				int currNode = sn.getSortedNode(i);
				joinCircularLinkedLists(next, prevNode, currNode);
				prevNode = currNode;
			}
		}
		
		for (int i = start; i < n; i++) {
			int currNode = sn.getSortedNode(i), joinNode = -1;
			// Groups are looked up before updateGroups merges currNode, so g1 and g2 are its two
			// neighbours' groups as they stood before it.
			if (sn.isMinNode(currNode)) {
				final int g1 = g.find(sn.getSortedIndex(sn.getNeighboringNode(currNode, 0)));
				final int g2 = g.find(sn.getSortedIndex(sn.getNeighboringNode(currNode, 1)));
				joinNode = sn.getSortedNode(g1);
				if (g1 != g2) {
					final int exterior = g.find(0);
					// gx is the non-exterior one of the two groups, or -1 when neither is
					// exterior.
					final int gx = exterior == g1 ? g2 : exterior == g2 ? g1 : -1;
					if (gx != -1) {
						linkListNodesToAccNode(next, sn.getSortedNode(gx), accNodes, currNode);
					}
					joinCircularLinkedLists(next, joinNode, sn.getSortedNode(g2));
				}
			} else if (sn.isMaxNode(currNode)) {
				joinNode = sn.getNeighboringNode(currNode, 2);
			} else if (sn.isCellNode(currNode)) {
				if (!td.isDegeneratedCell(currNode)) {
					int previouslyProcessedNode = -1;
					// Picks the first neighbour in slot order that was already processed; if there
					// is none, joinNode stays -1 and no splice happens.
					for (int slot = 0; slot < 4; slot++) {
						final int nextNode = sn.getNeighboringNode(currNode, slot);
						if (sn.getSortedIndex(nextNode) < i) {
							previouslyProcessedNode = nextNode; 
							break;
						}
					}
					joinNode = previouslyProcessedNode;
				} else {
					assert !td.isInfiniteCell(currNode);
					// A degenerate cell attaches to the slot-2 neighbour of the max node for its
					// empty slot.
					joinNode = sn.getNeighboringNode(sn.findMaxNode(currNode, td.findEmptySlot(currNode)), 2);
				}
			} 
			updateGroups(sn, i, g);
			if (joinNode != -1) {
				// currNode is still a one-element list here, so the splice inserts it right after
				// joinNode.
				joinCircularLinkedLists(next, joinNode, currNode);					
			}
		}
		return new ProbeAccessibility(sn, IntBuffer.wrap(accNodes).asReadOnlyBuffer());
	}

	private static void updateGroups(SortedNodes sn, int i, UnionFind groups) {
		final int currNode = sn.getSortedNode(i);
		for (int slot = 0; slot < sn.countNeighboringNodes(currNode); slot++) {
			final int j = sn.getSortedIndex(sn.getNeighboringNode(currNode, slot));
			if (j < i) {
				groups.union(j, i);
			}
		}
	}
	
	// splices the two circular lists by swapping the successors of i and j
	private static void joinCircularLinkedLists(int[] next, int i, int j) {
		// For a→b→a and a singleton c, the swap gives a→c→b→a; applied to two nodes of the same
		// list, the same swap splits it in two.
		final int ni = next[i];
		final int nj = next[j];
		next[i] = nj; 
		next[j] = ni;
	}
	
	/**
	 * The do-while labels first even when it is alone, then follows next until it returns to
	 * first.
	 */
	private static void linkListNodesToAccNode(int[] next, int first, int[] accNodes, int accNode) {
		int iterNode = first, stopNode = iterNode;
		do {
			accNodes[iterNode] = accNode;
		} while ((iterNode = next[iterNode]) != stopNode);
	}
}
