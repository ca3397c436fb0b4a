/*
 * Read-only description of a triangulation as Array2D tables indexed by vertex or cell ID,
 * together with default queries built on them. The defaults check dimension() + 1 slots per cell
 * and treat a vertex as infinite when its weight is infinite. IDs out of range are reported as
 * invalid rather than infinite or degenerated.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.arrays.Array2D;

public interface TriangulationData {
	int countVertices();
	int countCells();
	/** Spatial dimension of the triangulation */
	int dimension();
	/** Cell vertex IDs, -1 for an empty slot */
	Array2D cellVertices();
	/** Cell neighbor IDs, -1 if there is no neighbor */
	Array2D cellNeighbors();
	Array2D cellPositions();
	/**
	 * Triangulation.createTriangulation accepts null here and derives the weights itself.
	 */
	Array2D cellWeights();
	Array2D vertexPositions();
	Array2D vertexWeights();
	Array2D vertexRedundancyCause();
	
	default boolean isValidVertex(int vertexId) {
		return 0 <= vertexId && vertexId < countVertices();
	}
	
	default boolean isValidCell(int cellId) {
		return 0 <= cellId && cellId < countCells();
	}
	
	default boolean isDegeneratedCell(int cellId) {
		if (isValidCell(cellId)) {
			Array2D cv = cellVertices();
			for (int s = 0; s <= dimension(); ++s) {
				if (cv.getInt(cellId, s) == -1)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Needs vertexWeights() to be non-null for any valid ID.
	 */
	default boolean isInfiniteVertex(int vertexId) {
		return isValidVertex(vertexId) && Double.isInfinite(vertexWeights().getDouble(vertexId, 0));
	}
	
	default boolean isFiniteVertex(int vertexId) {
		return isValidVertex(vertexId) && !isInfiniteVertex(vertexId);
	}
	
	default boolean isInfiniteCell(int cellId) {
		if (0 <= cellId && cellId < countCells()) {
			Array2D cv = cellVertices();
			for (int s = 0; s <= dimension(); ++s) {
				if (isInfiniteVertex(cv.getInt(cellId, s)))
					return true;
			}
		}
		return false;
	}
	
	default int countDegeneratedCells() {
		int cnt = 0;
		for (int i = 0; i < countCells(); ++i) {
			cnt += isDegeneratedCell(i) ? 1 : 0;
		}
		return cnt;
	}
	
	default int countInfiniteCells() {
		int cnt = 0;
		for (int i = 0; i < countCells(); ++i) {
			cnt += isInfiniteCell(i) ? 1 : 0;
		}
		return cnt;
	}
	
	/**
	 * Returns the first slot holding -1, or -1 if there is none; unlike the other queries, it does
	 * not check that the cell ID is valid.
	 */
	default int findEmptySlot(int cell) {
		Array2D cv = cellVertices();
		for (int slot = 0; slot <= dimension(); ++slot) {
			if (cv.getInt(cell, slot) == -1)
				return slot;
		}
		return -1;
	}
}
