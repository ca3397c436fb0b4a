package net.sf.ralnorex.arrays;

/**
 * This interface is a two-dimensional array modelled as an array of vectors of
 * homogeneous type. All arrays implementing this interface can be seen, in a
 * read-only fashion, as an array of bytes, short, int, long, float, double,
 * Number, or Object instances. Not all arrays support writing.
 * 
 */

public interface Array2D {

    /**
     * Determines the length of the array. This is the number of vectors that
     * this array contains.
     * 
     * @return the length of the array
     */

    public abstract int length();

    /**
     * Determines the number of components of this array. This is the number of
     * components of each vector in the array.
     * 
     * @return the number of components of this array
     */

    public abstract int components();

    /**
     * Returns the type of the array's fundamental component type.
     * 
     * @return the type of the array's fundamental component type if one exists.
     *         <code>null</code> otherwise
     */

    public abstract Class<?> type();

    /**
     * Method to retrieve the value of this array at position
     * <code>[index][component]</code> as a byte.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @return the corresponding value
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract byte getByte(int index, int component)
            throws IndexOutOfBoundsException;

    /**
     * Method to retrieve the value of this array at position
     * <code>[index][component]</code> as a short.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @return the corresponding value
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract short getShort(int index, int component)
            throws IndexOutOfBoundsException;

    /**
     * Method to retrieve the value of this array at position
     * <code>[index][component]</code> as an int.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @return the corresponding value
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract int getInt(int index, int component)
            throws IndexOutOfBoundsException;

    /**
     * Method to retrieve the value of this array at position
     * <code>[index][component]</code> as a long.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @return the corresponding value
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract long getLong(int index, int component)
            throws IndexOutOfBoundsException;

    /**
     * Method to retrieve the value of this array at position
     * <code>[index][component]</code> as a float.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @return the corresponding value
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract float getFloat(int index, int component)
            throws IndexOutOfBoundsException;

    /**
     * Method to retrieve the value of this array at position
     * <code>[index][component]</code> as a double.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @return the corresponding value
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract double getDouble(int index, int component)
            throws IndexOutOfBoundsException;

    /**
     * Method to retrieve the value of this array at position
     * <code>[index][component]</code> as a {@link Number}.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @return the corresponding value
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract Number getNumber(int index, int component)
            throws IndexOutOfBoundsException;

    /**
     * Method to retrieve the value of this array at position
     * <code>
     * [index][component]
     * </code> as an
     * {@link Object}.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @return the corresponding value
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract Object getObject(int index, int component)
            throws IndexOutOfBoundsException;

    /**
     * Method to change the value of this array at position
     * <code>[index][component]</code>.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @param value
     *            the corresponding value
     * @throws UnsupportedOperationException
     *             if this array does not support writing
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract void setByte(int index, int component, byte value)
            throws UnsupportedOperationException, IndexOutOfBoundsException;

    /**
     * Method to change the value of this array at position
     * <code>[index][component]</code>.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @param value
     *            the corresponding value
     * @throws UnsupportedOperationException
     *             if this array does not support writing
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract void setShort(int index, int component, short value)
            throws UnsupportedOperationException, IndexOutOfBoundsException;

    /**
     * Method to change the value of this array at position
     * <code>[index][component]</code>.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @param value
     *            the corresponding value
     * @throws UnsupportedOperationException
     *             if this array does not support writing
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract void setInt(int index, int component, int value)
            throws UnsupportedOperationException, IndexOutOfBoundsException;

    /**
     * Method to change the value of this array at position
     * <code>[index][component]</code>.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @param value
     *            the corresponding value
     * @throws UnsupportedOperationException
     *             if this array does not support writing
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract void setLong(int index, int component, long value)
            throws UnsupportedOperationException, IndexOutOfBoundsException;

    /**
     * Method to change the value of this array at position
     * <code>[index][component]</code>.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @param value
     *            the corresponding value
     * @throws UnsupportedOperationException
     *             if this array does not support writing
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract void setFloat(int index, int component, float value)
            throws UnsupportedOperationException, IndexOutOfBoundsException;

    /**
     * Method to change the value of this array at position
     * <code>[index][component]</code>.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @param value
     *            the corresponding value
     * @throws UnsupportedOperationException
     *             if this array does not support writing
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract void setDouble(int index, int component, double value)
            throws UnsupportedOperationException, IndexOutOfBoundsException;

    /**
     * Method to change the value of this array at position
     * <code>[index][component]</code>.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @param value
     *            the corresponding value
     * @throws UnsupportedOperationException
     *             if this array does not support writing
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract void setNumber(int index, int component, Number value)
            throws UnsupportedOperationException, IndexOutOfBoundsException;

    /**
     * Method to change the value of this array at position
     * <code>[index][component]</code>.
     * 
     * @param index
     *            index
     * @param component
     *            component index
     * @param value
     *            the corresponding value
     * @throws UnsupportedOperationException
     *             if this array does not support writing
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> or <code>component</code> is out of
     *             bounds
     */

    public abstract void setObject(int index, int component, Object value)
            throws UnsupportedOperationException, IndexOutOfBoundsException;

    /**
     * Returns a non-writable view of this array, even if this array is
     * writable.
     * 
     * @return a non-writable view of this array, even if this array is writable
     */

    public abstract Array2D asReadOnlyArray2D();
}
