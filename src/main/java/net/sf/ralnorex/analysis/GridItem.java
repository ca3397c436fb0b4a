/*
 * One entry of a uniform 3D hash grid, holding integer cell coordinates, an optional payload and a
 * next link that chains entries of the same cell. Equality and the cached hash use only the
 * coordinates, so a payload-free instance serves as a lookup key for a cell.
 */
package net.sf.ralnorex.analysis;

import java.util.function.Function;

import net.sf.ralnorex.tuples.Double3;

class GridItem<T> {
	private final int gridX, gridY, gridZ, hashCode;
	private GridItem<T> next;
	private final T data;

	public GridItem(int x, int y, int z, T data) {
		this.data = data;
		gridX = x;
		gridY = y;
		gridZ = z;
		hashCode = hash(x, y, z);
	}
    
	public GridItem(int x, int y, int z) {
		this(x, y, z, null);
	}
	
	public int x() {
		return gridX;
	}
	
	public int y() {
		return gridY;
	}
	
	public int z() {
		return gridZ;
	}   
	
	public T data() {
		return data;
	}
    
	public GridItem<T> getNext() {
		return next;
	}
    
    public void setNext(GridItem<T> next) {
		this.next = next;
	}
    
	// combines the grid coordinates into one hash value
	private static int hash(int x, int y, int z) {
	    // Folds each coordinate into the seed with shifts and a fixed constant, so permuted
	    // coordinates usually hash differently.
	    int seed = 17;
	    seed ^= x + 0x9e3779b9 + (seed << 6) + (seed >> 2);
	    seed ^= y + 0x9e3779b9 + (seed << 6) + (seed >> 2);
	    seed ^= z + 0x9e3779b9 + (seed << 6) + (seed >> 2);
		return seed;
	}
	
    public int hashCode() {
        return hashCode;
    }

    /**
     * Payload and next link are ignored.
     */
    public boolean equals(Object obj) {
        if(obj==null) {
            return false;
        }
        if(getClass()!=obj.getClass()) {
            return false;
        }
        final GridItem<?> other = (GridItem<?>)obj;
        return gridX==other.gridX && gridY==other.gridY && gridZ==other.gridZ;
    }

    @Override
    public String toString() {
        return "["+gridX+", "+gridY+", "+gridZ+"]";
    }
    
    /**
     * The cell index is (int)(coordinate*scale + 0.5), and the cast truncates toward zero. Scaled
     * values from -1.5 to 0.5 therefore all land in cell 0 (e.g. -1.4 and 0.4), while -1.6 lands
     * in -1.
     */
    public static <T> GridItem<T> create(T data, Function<T, Double3> coordinates, double scale) {
		Double3 p = coordinates.apply(data);
		return new GridItem<T>(
			(int)(p.x0()*scale + 0.5), 
			(int)(p.x1()*scale + 0.5), 
			(int)(p.x2()*scale + 0.5), 
			data);    	
    }
}
