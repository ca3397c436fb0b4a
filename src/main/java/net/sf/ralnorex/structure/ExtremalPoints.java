package net.sf.ralnorex.structure;

import net.sf.ralnorex.arrays.Array2D;

/** Extremal points. */
public interface ExtremalPoints {

	/** Returns the number of extremal points. */
	public int count();

	/** Access to the positions of the extremal points. */
	public Array2D positions();

	/** Access to the weights of the extremal points. */
	public Array2D weights();

	/**
	 * Tests if the specified node is a minimal point (with respect to its linear
	 * edge order).
	 */
	public boolean isMin(int i);

	/**
	 * Tests if the specified node is a maximal point (with respect to its linear
	 * edge order).
	 */
	public boolean isMax(int i);

	/** Returns the previous node (-1 if no previous node exists). */
	public int getPrevNode(int i);

	/** Returns the next node (-1 if no next node exists). */
	public int getNextNode(int i);

	/** Returns the bridge target node (-1 if none exists). */
	public int getBridgeTargetNode(int i);

	/** Returns the cell node (-1 if none exists). */
	public int getCell(int i);

	/** Specifies the elliptic pair of minimum nodes (long is two ints). */
	public long getEllipticPair(int i);

}
