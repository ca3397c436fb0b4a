/*
 * Presents a list of local extrema as indexed extremal points. The positions and weights arrays
 * are live views over that same list, and each per-index query reads the extremum at that index.
 * The list is stored, not copied, so counts and views follow any later change to it.
 */
package net.sf.ralnorex.structure;

import java.util.List;

import net.sf.ralnorex.arrays.AbstractDoubleArray2D;
import net.sf.ralnorex.arrays.Array2D;

class DefaultExtremalPoints implements ExtremalPoints {

	private final List<LocalExtremum> ep;
	private final Array2D positions = new AbstractDoubleArray2D(0, 3){
		@Override
		protected double get(int i, int j) {
			// Column j is read straight from the extremum on each access, so no coordinates are
			// cached here.
			return ep.get(i).get(j);
		}

		@Override
		public int length() {
			return ep.size();
		}
		
	};
	
	private final Array2D weights = new AbstractDoubleArray2D(0, 1){

		@Override
		protected double get(int i, int j) {
			// The one weight column ignores j and always returns the extremum's x3 value.
			return ep.get(i).x3();
		}

		@Override
		public int length() {
			return ep.size();
		}
	};
	

	public DefaultExtremalPoints(List<LocalExtremum> ep) {
		this.ep = ep;
	}

	@Override
	public int count() {
		return ep.size();
	}

	@Override
	public Array2D positions() {
		return positions;
	}

	@Override
	public Array2D weights() {
		return weights;
	}

	@Override
	public int getPrevNode(int i) {
		return ep.get(i).getPrev();
	}

	@Override
	public int getNextNode(int i) {
		return ep.get(i).getNext();
	}

	@Override
	public int getBridgeTargetNode(int i) {
		LocalExtremum le = ep.get(i);
		// Only local maxima carry a bridge target, cell and elliptic pair; other extrema yield -1.
		return le.isLocalMax() ? ((LocalMax)le).getBridgeTarget() : -1;
	}

	@Override
	public int getCell(int i) {
		LocalExtremum le = ep.get(i);
		return le.isLocalMax() ? ((LocalMax)le).getCell() : -1;
	}

	@Override
	public long getEllipticPair(int i) {
		LocalExtremum le = ep.get(i);
		return le.isLocalMax() ? ((LocalMax)le).getEllipticPair() : -1;
	}

	@Override
	public boolean isMin(int i) {
		// The bounds are checked here, so an out-of-range index gives false rather than throwing.
		return i>=0 && i < ep.size() && ep.get(i).isLocalMin();
	}

	@Override
	public boolean isMax(int i) {
		return i>=0 && i < ep.size() && ep.get(i).isLocalMax();
	}

}
