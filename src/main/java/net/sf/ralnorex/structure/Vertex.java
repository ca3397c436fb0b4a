/*
 * Abstract vertex holding a Double4 geometry, one incident cell, a main component and a redundancy
 * cause. Its setters are protected, so only this package and subclasses can change it.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.util.Identification;

public abstract class Vertex extends IdentifiableElement implements VertexHandle {
	protected Vertex() {
	}

	public abstract Double4 getGeometry();
	public abstract Cell getCell();
	public abstract Component getMainComponent();
	public abstract Vertex getRedundancyCause();
	protected abstract void setRedundancyCause(Vertex v);
	protected abstract void setCell(Cell cell);
	protected abstract void setGeometry(Double4 geometry);
	protected abstract void setMainComponent(Component c);
	
	/**
	 * Prints the ID, the identified cell and main component, and the geometry.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("id: ").append(getID());
		sb.append(" C: ").append(Identification.identify(getCell()));
		sb.append(" M: ").append(Identification.identify(getMainComponent()));
		sb.append(" G: ").append(getGeometry());
		return sb.toString();
	}
}
