/*
 * Presents another Array2D through optional row and component remappings, without copying its
 * values. Each typed getter maps the view's index through toArrayIndex and its component through
 * toArrayComponent, then calls the same getter on the wrapped array. A null index array means
 * identity, so the view sees those positions unchanged.
 */
package net.sf.ralnorex.arrays;

/**
 * The
 * <code>ViewArray2D</code> provides a view of an other Array2D.
 * 
 */

public class ViewArray2D extends AbstractArray2D {
    
	/**
     * The Array2D of reference
     * 
     * @serial
     */
    
	private final Array2D array;
	
	
	/**
	 * View row i reads row lengthIndices[i] of the wrapped array; entries are not checked, so a
	 * repeated entry shows the same row twice.
	 */
	private final int[] lengthIndices;
	
	
	private final int[] componentsIndices;
	
	
	/**
     * Creates a ViewArray2D restricted to the given components of the specified Array2D.
     * 
     */
	
	public ViewArray2D(Array2D a,int[] componentsIndices){
	    this(a,null,componentsIndices);
	}
	
	
	/**
     * Creates a ViewArray2D provides a view of the specified Array2D.
     * 
     */
	
	public ViewArray2D(Array2D a){
		this(a,null,null);
	}
	
    /**
     * Sizes come from the index arrays when given; e.g. lengthIndices {4,1} over a 10-row array
     * gives a 2-row view whose row 0 reads row 4.
     */
    public ViewArray2D(Array2D a,int[] lengthIndices,int[] componentsIndices){
        super(lengthIndices != null ? lengthIndices.length : a.length(), 
                componentsIndices != null ? componentsIndices.length : a.components());
        this.array = a;
        this.lengthIndices = lengthIndices;
        this.componentsIndices = componentsIndices;
    }
	
	/**
	 * An i past the end of lengthIndices throws ArrayIndexOutOfBoundsException here, before the
	 * wrapped array is read.
	 */
	protected int toArrayIndex(int i){
	    return lengthIndices == null ? i : lengthIndices[i];
	}
   
    protected int toArrayComponent(int i){
        return componentsIndices == null ? i : componentsIndices[i];
    }
	
	/**
	 * Returns the Array2D used for the view 
	 * 
	 * @return the Array2D
	 */
	
	public Array2D getArray(){
		return array;
	}
	
	
    public byte getByte(int index, int component) {
       return array.getByte(toArrayIndex(index),toArrayComponent(component));
    }

    public short getShort(int index, int component) {
        return array.getShort(toArrayIndex(index),toArrayComponent(component));
    }

    public int getInt(int index, int component) {
        return array.getInt(toArrayIndex(index),toArrayComponent(component));
    }


    public long getLong(int index, int component) {
        return array.getLong(toArrayIndex(index),toArrayComponent(component));
    }

    public float getFloat(int index, int component) {
        return array.getFloat(toArrayIndex(index),toArrayComponent(component));
    }

    public double getDouble(int index, int component) {
        return array.getDouble(toArrayIndex(index),toArrayComponent(component));
    }


    public Number getNumber(int index, int component) {
        return array.getNumber(toArrayIndex(index),toArrayComponent(component));
    }


    public Object getObject(int index, int component) {
        return array.getObject(toArrayIndex(index),toArrayComponent(component));
    }


    /**
     * Returns the wrapped array's type unchanged, since remapping never converts values.
     */
    public Class<?> type() {
        return array.type();
    }


}
