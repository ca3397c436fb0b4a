package net.sf.ralnorex.arrays;

/**
 * Base class for short arrays. A Subclass is required to implement the methods
 * {@link #get(int, int)} and optionally the method
 * {@link #put(int, int, short)}.
 * 
 */

public abstract class AbstractShortArray2D extends AbstractArray2D {
    
    /**
     * Creates a Array2D given a length and a number of components. The
     * Array2D.length() method will return this length, and the
     * Array2D.components() method the number components.
     * 
     * @param length
     *            length of the Array2D
     * @param components
     *            number of components of each vector
     */
    
    protected AbstractShortArray2D(int length,int components) {
        // Only the size is stored here. Values come from the subclass through get.
        super(length, components);
    }
    
    /**
     * Method to retrieve the value of this array at position
     * <code>[index][component]</code> as a the array's fundamental type
     * 
     * @param 	index 	index
     * @param 	component component index
     * @return the corresponding value
     * 
     */
    
    protected abstract short get(int index, int component);
    
    /**
     * Method to change the value of this array at position <code>[index][component]</code> given a short value
     * This method should be overridden on a per Array2D basis to provide a writable array
     * if the default behavior is not appropriate.
     * 
     * @param 	index 	index
     * @param 	component component index
     * @param 	value the corresponding value
     * @throws UnsupportedOperationException by default 
     * 
     */
    
    protected void put(int index, int component,short value) {
        // Every set method below passes through put, so overriding put alone makes a subclass
        // writable.
        throwReadOnly();
    }

    /**
     * The inherited method returns the result of <code>get(index, component)</code>
     * narrowed to a byte
     */

    @Override
    public byte getByte(int index, int component) {
        // Only the low 8 bits are kept: 300 reads as 44, and -129 reads as 127.
        return (byte) get(index, component);
    }

    /**
     * The inherited method returns the result of <code>get(index, component)</code>
     */

    @Override
    public short getShort(int index, int component) {
        return get(index, component);
    }

    /**
     * The inherited method returns the result of <code>get(index, component)</code>
     */

    @Override
    public int getInt(int index, int component) {
        return get(index, component);
    }

    /**
     * The inherited method returns the result of <code>get(index, component)</code>
     */

    @Override
    public long getLong(int index, int component) {
        return get(index, component);
    }

    /**
     * The inherited method returns the result of <code>get(index, component)</code>
     */

    @Override
    public float getFloat(int index, int component) {
        // Every short value fits exactly in a float, so no rounding happens.
        return get(index,component);
    }

    /**
     * The inherited method returns the result of <code>get(index, component)</code>
     */

    @Override
    public double getDouble(int index, int component) {
        return get(index,component);
    }

    /**
     * The inherited method returns the result of <code>get(index, component)</code>
     * in an <code>Short</code> object
     */

    @Override
    public Number getNumber(int index, int component) {
        return get(index,component);
    }

    /**
     * The inherited method returns the result of <code>get(index, component)</code>
     * in an <code>Short</code> object
     */

    @Override
    public Object getObject(int index, int component) {
        return get(index,component);
    }

    /**
     * The inherited method widens the value to a short and calls
     * <code>put(index, component, value)</code>
     */

  @Override
    public void setByte(int index, int component, byte value) {
        // Widening sign-extends, so byte -1 is stored as short -1, not 255.
        put(index, component, value);
    }

    /**
     * The inherited method calls <code>put(index, component, value)</code>
     */    

    @Override
    public void setShort(int index, int component, short value) {
        put(index, component,value);
    }

    /**
     * The inherited method narrows the value to a short and calls
     * <code>put(index, component, value)</code>
     */    

    @Override
    public void setInt(int index, int component, int value) {
        // Only the low 16 bits are kept: 40000 is stored as -25536.
        put(index, component,(short) value);
    }

    /**
     * The inherited method narrows the value to a short and calls
     * <code>put(index, component, value)</code>
     */    

    @Override
    public void setLong(int index, int component, long value) {
        // Only the low 16 bits are kept: 65537L is stored as 1.
        put(index, component,(short) value);
    }

    /**
     * The inherited method narrows the value to a short and calls
     * <code>put(index, component, value)</code>
     */    

    @Override
    public void setFloat(int index, int component, float value) {
        // The float is truncated toward zero to an int and then cut to 16 bits: 1.9f stores 1,
        // 70000f stores 4464, and NaN stores 0.
        put(index, component,(short) value);
    }

    /**
     * The inherited method narrows the value to a short and calls
     * <code>put(index, component, value)</code>
     */    

    @Override
    public void setDouble(int index, int component, double value) {
        // Converts the same way as setFloat: -2.7 stores -2.
        put(index, component,(short) value);
    }

    /**
     * The inherited method calls <code>put(index, component, value.shortValue())</code>
     */    

    @Override
    public void setNumber(int index, int component, Number value) {
        // A null value throws NullPointerException here. Out-of-range values are handled by the
        // shortValue of the Number subclass.
        put(index, component,value.shortValue());
    }

    /**
     * The inherited method runs the controle <code>if (value instanceof Number)</code>
     * and then <code>setNumber(index, component, value)</code>
     */    

    @Override
    public void setObject(int index, int component, Object value) {
        // A null value fails instanceof, so it throws IllegalArgumentException rather than
        // NullPointerException.
        if (value instanceof Number){
            setNumber(index, component,(Number) value);
        } else {
            throw new IllegalArgumentException("Not a number");
        }
    }

    /**
     * The inherited method returns <code>short.class</code>
     */    

    @Override
    public Class<?> type() {
        return short.class;
    }

    
    
}
