/*
 * Numbers nodes across a triangulation and its extremal points and answers neighbour, weight and
 * coordinate queries about them. Ids 0 to countCells-1 are cells, and the ids after them map to
 * extremum indices offset by the cell count. csToExtrema maps each cell-slot id from cs to a
 * contiguous run of extremum indices. Neighbour lookup walks from a cell face to the first
 * extremum on it, or across to the adjacent cell and the last extremum on the shared face.
 * Degenerate finite cells borrow the coordinates and weight of the maximum on their empty slot.
 */
package net.sf.ralnorex.structure;

import static java.lang.Math.max;
import static net.sf.ralnorex.structure.Shortcuts.cn;
import static net.sf.ralnorex.structure.Shortcuts.cr;
import static net.sf.ralnorex.util.TriangulationUtil.cs;

import java.util.function.IntPredicate;

import net.sf.ralnorex.arrays.AbstractDoubleArray2D;
import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.util.IndexIntervals;

class DefaultNodes implements Nodes {

	/**
	 * These field initializers call instance methods, so they can only be tested once t and ex are
	 * assigned.
	 */
	protected final IntPredicate IS_MIN_NODE = node -> isMinNode(node);
	protected final IntPredicate IS_MAX_NODE = node -> isMaxNode(node);
	
	/**
	 * Row s lists the three vertex columns other than s, which are the vertices of the face
	 * opposite vertex s.
	 */
	private static final int[][] REM4 = { { 1, 2, 3 }, { 0, 2, 3 }, { 0, 1, 3 }, { 0, 1, 2 } };
	private final Array2D nodePositions = new AbstractDoubleArray2D(0, 3){
		@Override
		public int length() {
			return countNodes();
		}

		@Override
		protected double get(int i, int j) {
			return getNodeCoord(i, j);
		}
	};
	private final Array2D nodeWeights = new AbstractDoubleArray2D(0, 1){
		@Override
		public int length() {
			return countNodes();
		}

		@Override
		protected double get(int i, int j) {
			return getNodeWeight(i);
		}
	};
	private final TriangulationData t;
	private final ExtremalPoints ex;
	private final IndexIntervals csToExtrema;

	public DefaultNodes(TriangulationData td, ExtremalPoints ep, IndexIntervals ii) {
		this.t = td;
		this.ex = ep;
		this.csToExtrema = ii;
	}
	
	@Override
	public TriangulationData getTriangulationData() {
		return t;
	}

	@Override
	public int countNodes() {
		return countCellNodes() + countExtremalNodes();
	}

	@Override
	public int countNeighboringNodes(int node) {
		// An infinite degenerate cell has no neighbours, and a finite one has one: the maximum on
		// its empty slot. Minima have two neighbours (prev, next), maxima four (prev, next, bridge
		// target, cell), and any other id has zero.
		if (isCellNode(node)) {
			return t.isDegeneratedCell(node) ? //
					t.isInfiniteCell(node) ? 0 //
							: 1 //
					: 4;
		} else {
			return isMinNode(node) ? 2 : isMaxNode(node) ? 4 : 0;
		}
	}

	@Override
	public int getNeighboringNode(int node, int slot) {
		if (isCellNode(node)) {
			// Degenerate cells answer only slot 0, and only when the cell is finite.
			if (t.isDegeneratedCell(node)) {
				// prev returns corresponding local max node
				return slot == 0 && !t.isInfiniteCell(node) ? findExtremalNode(cs(node, t.findEmptySlot(node)), IS_MAX_NODE) : -1;
			} else {
				return slot >= 0 && slot < 4 ? getNextNode(node, slot) : -1;
			}
		} else {
			if (isMinNode(node)) {
				int i = nodeToExtremum(node);
				return slot == 0 ? ex.getPrevNode(i) : slot == 1 ? ex.getNextNode(i) : -1;
			} else if (isMaxNode(node)) {
				int i = nodeToExtremum(node);
				switch (slot) {
				case 0:
					return ex.getPrevNode(i);
				case 1:
					return ex.getNextNode(i);
				case 2:
					return ex.getBridgeTargetNode(i);
				case 3:
					return ex.getCell(i);
				}
			}
			return -1;
		}
	}

	@Override
	public long getEllipticPair(int localMaxNode) {
		return ex.getEllipticPair(nodeToExtremum(localMaxNode));
	}

	@Override
	public int findMaxNode(int cell, int slot) {
		return findNode(cell, slot, IS_MAX_NODE);
	}

	@Override
	public int findMinNode(int cell, int slot) {
		return findNode(cell, slot, IS_MIN_NODE);
	}

	@Override
	public Array2D nodePositions() {
		return nodePositions;
	}

	@Override
	public Array2D nodeWeights() {
		return nodeWeights;
	}

	@Override
	public double getNodeWeight(int nodeId) {
		double result = Double.NaN;

		if (isCellNode(nodeId)) {
			if (t.isDegeneratedCell(nodeId)) {
				if (t.isInfiniteCell(nodeId)) {
					result = Double.POSITIVE_INFINITY;
				} else {
					int slot = t.findEmptySlot(nodeId);
					assert slot != -1;
					int localMaxNode = findExtremalNode(cs(nodeId, slot), IS_MAX_NODE);
					assert isMaxNode(localMaxNode);
					result = ex.weights().getDouble(nodeToExtremum(localMaxNode), 0);
				}
			} else {
				// Only non-degenerate cells take their weight from cr.
				result = cr(t, nodeId);
			}
		} else if (isExtremalNode(nodeId)) {
			result = ex.weights().getDouble(nodeToExtremum(nodeId), 0);
		} else {
			throw new IllegalArgumentException("Unknown node.");
		}
		assert !Double.isNaN(result);
		return result;
	}
	
	private int countLocalExtrema(int cell, int slot) {
		return isCellNode(cell) ? csToExtrema.count(cs(cell, slot)) : 0;
	}

	private int getNextNode(int cell, int slot) {
		// The extrema on face (cell, slot) occupy extremum indices base to base+count-1.
		int cs = cs(checkCell(cell), slot);
		int base = csToExtrema.base(cs);
		int nLocalExtrema = countLocalExtrema(cell, slot);
		// If the face has extrema, the first one is the neighbour.
		if(nLocalExtrema>0) { // if num. local extrema positive
			return extremumToNode(base);
		} else {
			assert nLocalExtrema == 0;
			// Otherwise the neighbour cell across the face is tried; an invalid neighbour cell
			// gives -1.
			int cell2 = cn(t, cell, slot);
			if (t.isValidCell(cell2)) {
				int slot2 = findBackSlot(cell, slot, cell2);
				int cs2 = cs(cell2, slot2);
				int base2 = csToExtrema.base(cs2);
				int nLocalExtrema2 = countLocalExtrema(cell2, slot2);
				if(nLocalExtrema2>0) {
					// Neighbour numbering runs the opposite way on the shared face, so its last
					// extremum is used. For example, base2=10 and nLocalExtrema2=3 give extremum
					// 12, which is node 12+countCells.
					return extremumToNode(base2+nLocalExtrema2-1); // prev of res,slot=next of t,slot
				} else {
					assert nLocalExtrema2 == 0;
					// If neither side of the face holds extrema, the neighbour cell itself is the
					// next node.
					return cell2;
				}
			} else {
				return -1;
			}
		}
	}

	private int findNode(int cell, int slot, IntPredicate p) {
		// This follows the same face-then-neighbour order as getNextNode, but returns -1 instead
		// of the neighbour cell when neither side has extrema.
		if (countLocalExtrema(checkCell(cell), slot) > 0) {
			return findExtremalNode(cs(cell, slot), p);
		} else {
			int cell2 = cn(t, cell, slot);
			if (t.isValidCell(cell2)) {
				int slot2 = findBackSlot(cell, slot, cell2);
				if (countLocalExtrema(cell2, slot2) > 0) {
					return findExtremalNode(cs(cell2, slot2), p);
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		}
	}

	private int findExtremalNode(int cs, IntPredicate p) {
		return findExtremalNode(extremumToNode(csToExtrema.base(cs)), csToExtrema.count(cs), p);
	}
	
	private int checkCell(int cell) {
		if(isCellNode(cell))
			return cell;
		else
			throw new IllegalArgumentException("Expected a cell node");
	}

	private int findBackSlot(int cell, int slot, int neighborCell) {
		Array2D cv = t.cellVertices();
		// For slot 2, rem is {0,1,3}, so v0..v2 are the vertices of the shared face.
		int[] rem = REM4[slot];
		int v0 = cv.getInt(cell, rem[0]);
		int v1 = cv.getInt(cell, rem[1]);
		int v2 = cv.getInt(cell, rem[2]);
		int nv0 = cv.getInt(neighborCell, 0);
		int nv1 = cv.getInt(neighborCell, 1);
		int nv2 = cv.getInt(neighborCell, 2);
		int nv3 = cv.getInt(neighborCell, 3);
		// The back slot is the neighbour column whose vertex is not on the shared face. The max
		// picks it, and it yields -1 if every vertex matches.
		return max(		max(nv0 != v0 && nv0 != v1 && nv0 != v2 ? 0 : -1, nv1 != v0 && nv1 != v1 && nv1 != v2 ? 1 : -1),
						max(nv2 != v0 && nv2 != v1 && nv2 != v2 ? 2 : -1, nv3 != v0 && nv3 != v1 && nv3 != v2 ? 3 : -1));
	}

	private double getNodeCoord(int nodeId, int coordId) {
		int dim = t.dimension();
		// Columns up to and including the dimension read positions; any higher column reads weight
		// column 0.
		boolean isPos = coordId <= dim;
		int comp = isPos ? coordId : 0;
		if (isCellNode(nodeId)) {
			if (!t.isDegeneratedCell(nodeId)) {
				return (isPos ? t.cellPositions() : t.cellWeights()).getDouble(nodeId, comp);
			} else {
				if (t.isInfiniteCell(nodeId)) {
					return Double.POSITIVE_INFINITY;
				} else {
					int localMaxNode = findExtremalNode(cs(nodeId, t.findEmptySlot(nodeId)), IS_MAX_NODE);
					return (isPos ?  ex.positions() : ex.weights()).getDouble(nodeToExtremum(localMaxNode), comp);
				}
			}
		} else if (isExtremalNode(nodeId)) {
			return (isPos ?  ex.positions() : ex.weights()).getDouble(nodeToExtremum(nodeId), comp);
		} else {
			throw new IllegalArgumentException("Unknown node.");
		}
	}

	@Override
	public boolean isCellNode(int node) {
		return node >= 0 && node < countCellNodes();
	}

	@Override
	public boolean isMinNode(int node) {
		// A null ex means there are no extremal nodes, so both tests are false.
		return ex != null && isExtremalNode(node) && ex.isMin(nodeToExtremum(node));
	}

	@Override
	public boolean isMaxNode(int node) {
		return ex != null && isExtremalNode(node) && ex.isMax(nodeToExtremum(node));
	}

	private boolean isExtremalNode(int node) {
		return node >= countCellNodes() && node < countNodes();
	}

	private int nodeToExtremum(int node) {
		// Negative ids stay -1, so a missing node from a lookup passes through unchanged.
		return node < 0 ? -1 : node - countCellNodes();
	}

	private int extremumToNode(int i) {
		return i < 0 ? -1 : i + countCellNodes();
	}

	private int findExtremalNode(int startNode, int nodesCount, IntPredicate p) {
		// Only the nodes on one face are scanned, and the first node matching p is returned, or -1
		// if none does.
		for (int node = startNode; node < startNode + nodesCount; node++) {
			if (p.test(node)) {
				return node;
			}
		}
		return -1;
	}

	private int countCellNodes() {
		return t == null ? 0 : t.countCells();
	}
	
	private int countExtremalNodes() {
		return ex == null ? 0 : ex.count();
	}

}
