/*
 * Pairs a BTriangle with two vertex indices, a slot and an angular key that is NaN until
 * setAngularKey is called. Equality and hashing use only v0 and v1, so hash collections treat
 * entries with the same ordered pair as one key, whatever their triangle or slot.
 */
package net.sf.ralnorex.analysis;

import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.util.Vectors;

class GroupedTriangle {
	private final BTriangle triangle;
	private final int v0, v1, slot;
	private double angularKey;
	
	public GroupedTriangle(BTriangle t, int v0, int v1, int slot) {
		angularKey = Double.NaN;
		this.triangle = t;
		this.v0 = v0;
		this.v1 = v1;
		this.slot = slot;
	}
	
	public BTriangle getTriangle() {
		return triangle;
	}
	
	public int getV0() {
		return v0;
	}
	
	public int getV1() {
		return v1;
	}

	public int getVR() {
		return getTriangle().getGlobalVertex(getSlot());
	}
	
	public int getSlot() {
		return slot;
	}
	
	public Double3 getCenter() {
		return getTriangle().getCenter();
	}

    public double getAngularKey() {
		return angularKey;
	}
    
    public void setAngularKey(double angularKey) {
		this.angularKey = angularKey;
	}
    
    public static double computeAngularKey(Double3 au, Double3 av, Double3 c) {
		double u = Vectors.dot(c, au);
		double v = Vectors.dot(c, av);
		v /= Math.sqrt(u*u + v*v);
		return u >= 0 ? -v : 2 + v;    	
    }
    
	public int hashCode() {
		return hash(v0, v1);
	}

    // combines both vertex indices into one hash value
	private static int hash(int a, int b) {
	    int seed = 17;
	    seed ^= a + 0x9e3779b9 + (seed << 6) + (seed >> 2);
	    seed ^= b + 0x9e3779b9 + (seed << 6) + (seed >> 2);
		return seed;
	}
	
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GroupedTriangle other = (GroupedTriangle)obj;
        return this.v0 == other.v0 && this.v1 == other.v1;
    }
}
